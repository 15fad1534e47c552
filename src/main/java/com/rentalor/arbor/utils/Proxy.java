package com.rentalor.arbor.utils;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * This class detects the network proxy to access the internet.
 * It outputs a JSON-like notation on the given output stream.
 * Use the built in main method to test it.
 * A sample output is {'host':'proxy.example','port':'1088','type':'SOCKS','desc':'SOCKS @ proxy.example:1088'}
 * If there is no proxy, it returns {'host':'','port':'','type':'','desc':'DIRECT'}
 *
 */
public class Proxy {

	private final String url;
	private final PrintStream out;
	private static final String DIRECT = "{'host':'','port':'','type':'','desc':'DIRECT'}";
	
	/* Constructor */
	public Proxy(String url, OutputStream out) {
		this.url = url;
		// Wraps the given stream. Output goes there, one line per detection.
		this.out = new PrintStream(out);
	}

	/* This prints how to use this from command line */
	private static void printUsage() {
		String delimiter;
		// The classpath separator is ";" on Windows and ":" elsewhere.
		if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN){
			delimiter = ";";
		} else {
			delimiter = ":";
		}
		System.out.println(String.format("java -cp arbor.jar%sproxy-vole20131209.jar com.rentalor.arbor.utils.Proxy <license server url>", delimiter));
	}

	/**
	 * This function runs the proxy detection
	 */
	public void detectProxy() {
		ProxySearch proxySearch = new ProxySearch();
		// Strategies are added in this order; the GNOME one is used only on Linux.
		proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
		if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.LINUX) {
			proxySearch.addStrategy(ProxySearch.Strategy.GNOME);
		}
		proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);
		proxySearch.addStrategy(ProxySearch.Strategy.JAVA);

		// Obtain a ProxySelector
		ProxySelector proxySelector = proxySearch.getProxySelector();
		// Without a selector, the result is reported as a direct connection.
		if (proxySelector == null) {
			this.out.println(DIRECT);
			return;
		}

		// Install as default
		ProxySelector.setDefault(proxySelector);

		URI home = URI.create(this.url);
		List<java.net.Proxy> proxyList = proxySelector.select(home);
		if (proxyList == null || proxyList.isEmpty()) {
			this.out.println(DIRECT);
			return;
		}

		// report the first proxy with a socket address
		for (java.net.Proxy proxy : proxyList) {

			SocketAddress address = proxy.address();

			if (address instanceof InetSocketAddress) {
				String host = ((InetSocketAddress)address).getHostName();
				String port = Integer.toString(((InetSocketAddress)address).getPort());
				this.out.println(String.format("{'host':'%s','port':'%s','type':'%s','desc':'%s'}", host, port, proxy.type().toString(),proxy.toString()));
				return;
			}

		}
		this.out.println(DIRECT);
	}

	/**
	 * Main method to run proxy detection
	 * @param args
	 */
	public static final void main(String[] args) {
		// Expects the URL to test as the first argument; without one, usage is printed.
		if ((args == null) || (args.length == 0)) {
			printUsage();
			return;
		}
		String url = args[0];
		Proxy p = new Proxy(url,System.out);
		p.detectProxy();
	}
}
