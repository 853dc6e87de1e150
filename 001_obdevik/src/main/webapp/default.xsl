<?xml version="1.0" encoding="UTF-8"?>
<!-- The sheet of a page that has neither its own sheet nor an entry in the sheet map -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/*">
    <html><body><xsl:apply-templates select="node()"/></body></html>
  </xsl:template>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
