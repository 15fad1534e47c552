/*
 * Renders string templates with Velocity. The static block configures the Velocity singleton once
 * per class load so that templates come from the in-memory StringResourceRepository and logging is
 * discarded. If initialization fails, the error is only printed, and later renders fail. Each
 * render stores the template text in the repository under its key, gets the Template by that key,
 * and merges the context into the output. cacheTemplates controls reuse: the stream and writer
 * overloads keep text that is already stored, and the StringWriter overload keeps parsed Templates
 * in TemplateCacheProvider.
 */
package com.rentalor.arbor.services.utils;

import com.rentalor.arbor.services.utils.impl.Md5HashingServiceImpl;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResource;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;

public class VelocityService 
{
	protected Md5HashingServiceImpl md5 = new Md5HashingServiceImpl();
    /**
     * Unboxed by every render overload, so it must be set before the first render or a
     * NullPointerException results.
     */
    protected Boolean cacheTemplates;
    protected TemplateCacheProvider templateCacheProvider;
    
    static {
        try {
            Properties properties = new Properties();
            properties.setProperty(Velocity.RESOURCE_LOADER, "string");
            properties.setProperty("string.resource.loader.class", StringResourceLoader.class.getName());
            // With the loader cache off, Velocity.getTemplate reloads from the repository, so text
            // replaced there takes effect on the next render.
            properties.setProperty("string.resource.loader.cache", "false");
            properties.setProperty("velocimacro.library.autoreload", "true");
            properties.setProperty("velocimacro.context.localscope", "true");
            properties.setProperty("string.resource.loader.modificationCheckInterval", "5");
            properties.setProperty(Velocity.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogSystem");
            Velocity.init(properties);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }

    }

	public void setCacheTemplates(Boolean cacheTemplates) {
		this.cacheTemplates = cacheTemplates;
	}

	public Boolean getCacheTemplates() {
		return cacheTemplates;
	}

	public TemplateCacheProvider getTemplateCacheProvider() {
		return templateCacheProvider;
	}

	public void setTemplateCacheProvider(TemplateCacheProvider templateCacheProvider) 
	{
		this.templateCacheProvider = templateCacheProvider;
	}	
    
    public void render(String templateKey, String templateData, VelocityContext context, OutputStream os) throws Exception 
    {        
        //get static repository and add string template to cache
        StringResourceRepository vsRepository = StringResourceLoader.getRepository();
        StringResource sr = vsRepository.getStringResource(templateKey);
        // With caching on and the key already stored, templateData is ignored. A second call with
        // new text under the same key still renders the first text.
        if (sr == null || !getCacheTemplates()) {
        	vsRepository.putStringResource(templateKey, templateData);
        }

        Template template = Velocity.getTemplate(templateKey);
        // The writer uses the platform default charset. It is flushed but not closed, so the
        // caller's stream stays open.
        OutputStreamWriter osw = new OutputStreamWriter(os);
        template.merge(context, osw);
        osw.flush();
    }
    
    public void render(String templateKey, String templateData, VelocityContext context, OutputStreamWriter osw) throws Exception 
    {
        //get static repository and add string template to cache
        StringResourceRepository vsRepository = StringResourceLoader.getRepository();
        StringResource sr = vsRepository.getStringResource(templateKey);
        if (sr == null || getCacheTemplates() == false) {
        	vsRepository.putStringResource(templateKey, templateData);
        }

        Template template = Velocity.getTemplate(templateKey);
        // No flush happens here, so the caller must flush osw to get the output.
        template.merge(context, osw);
    }

    public void render(String templateKey, String templateData, VelocityContext context, StringWriter sw) throws Exception 
    {
    	//get static repository and add string template to cache
        StringResourceRepository vsRepository = StringResourceLoader.getRepository();
        // This overload always stores the latest text first, so the repository never holds stale
        // text for the key.
        vsRepository.putStringResource(templateKey, templateData);
        
        Template template = null;
        
        if (cacheTemplates) 
        {
        	// Returns null on a miss, which triggers a parse and a cache put. On a hit, the cached
        	// Template is reused for up to 300 seconds even if the text has changed.
        	template = templateCacheProvider.getTemplateForKey(templateKey);
        	if (template == null)
        	{
        		//first get static repository and add string template to cache
                vsRepository.putStringResource(templateKey, templateData);        		
        		template = Velocity.getTemplate(templateKey);
        		templateCacheProvider.putTemplateForKey(templateKey, template, 300); // put the template in cache     
        	}
        }	
        else
        {
        	vsRepository.putStringResource(templateKey, templateData);
        	template = Velocity.getTemplate(templateKey);
        }
        template.merge(context, sw);
    }
}
