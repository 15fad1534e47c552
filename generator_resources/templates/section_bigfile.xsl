<?xml version="1.0" encoding="UTF-8"?>
<!-- Splits a PythonSvComponent file: config space registers into <prefix>_config.xml,
     memory mapped registers into <prefix>_config-mmio.xml, both under outdir. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="prefix"/>
	<xsl:param name="outdir"/>

	<xsl:template match="/PythonSvComponent">
		<xsl:result-document href="{$outdir}/{$prefix}_config.xml">
			<component name="{@module}">
				<xsl:copy-of select="register[@space='cfg']"/>
			</component>
		</xsl:result-document>
		<xsl:result-document href="{$outdir}/{$prefix}_config-mmio.xml">
			<component name="{@module}">
				<xsl:copy-of select="register[@space='mem']"/>
			</component>
		</xsl:result-document>
	</xsl:template>
</xsl:stylesheet>
