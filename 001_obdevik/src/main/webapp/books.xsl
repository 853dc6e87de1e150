<?xml version="1.0" encoding="UTF-8"?>
<!-- The example page's own sheet -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/books">
    <html>
      <head><title>Books</title></head>
      <body>
        <xsl:copy-of select="form"/>
        <xsl:copy-of select="table"/>
        <ul>
          <xsl:for-each select="found/book">
            <li><xsl:value-of select="@title"/> (<xsl:value-of select="@published"/>)</li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
