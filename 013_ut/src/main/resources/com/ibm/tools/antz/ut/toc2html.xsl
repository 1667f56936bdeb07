<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns an Eclipse help toc (toc.xml, with the prefix attribute Toc2Html sets on its root) into
     toc.html: the toc's topics as nested lists of links that open in the "main" frame of index.html. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="prefix" select="/toc/@prefix"/>

  <xsl:template match="/toc">
    <html>
      <head><title><xsl:value-of select="@label"/></title></head>
      <body>
        <h3>
          <xsl:call-template name="link">
            <xsl:with-param name="href" select="@topic"/>
          </xsl:call-template>
        </h3>
        <xsl:if test="topic">
          <ul><xsl:apply-templates select="topic"/></ul>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="topic">
    <li>
      <xsl:call-template name="link">
        <xsl:with-param name="href" select="@href"/>
      </xsl:call-template>
      <xsl:if test="topic">
        <ul><xsl:apply-templates select="topic"/></ul>
      </xsl:if>
    </li>
  </xsl:template>

  <!-- The label, as a link when there is a page to open. -->
  <xsl:template name="link">
    <xsl:param name="href"/>
    <xsl:choose>
      <xsl:when test="string($href)">
        <a href="{concat($prefix, $href)}" target="main"><xsl:value-of select="@label"/></a>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="@label"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
