<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes the memory mapped registers of a <prefix>_config-mmio.xml as a memory decode file
     (outfile): one memory block per bar. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="outfile"/>

	<xsl:template match="/component">
		<xsl:result-document href="{$outfile}" indent="yes">
			<arbdec>
				<device>
					<xsl:for-each-group select="register" group-by="@bar">
						<memory>
							<address type="memory" barid="{@bar}">
								<name><xsl:value-of select="../@name"/> MMIO</name>
								<xsl:apply-templates select="current-group()"/>
							</address>
						</memory>
					</xsl:for-each-group>
				</device>
			</arbdec>
		</xsl:result-document>
	</xsl:template>

	<xsl:template match="register">
		<register id="{@name}" rangeStart="{@offset}" rangeStop="{@offset + @size - 1}">
			<name><xsl:value-of select="@name"/></name>
			<description><xsl:value-of select="@desc"/></description>
			<map>
				<xsl:for-each select="field">
					<field rangeStart="{@lsb}" rangeStop="{@msb}">
						<name><xsl:value-of select="@name"/></name>
						<description><xsl:value-of select="@desc"/></description>
					</field>
				</xsl:for-each>
			</map>
		</register>
	</xsl:template>
</xsl:stylesheet>
