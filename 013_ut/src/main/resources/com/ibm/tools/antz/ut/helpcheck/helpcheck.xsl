<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows helpcheck.xml (written by HelpCheck) as a page; error.gif, warning.gif and ok.gif sit beside it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/helpcheck">
    <xsl:variable name="errors" select="count(//problem[@severity='0'])"/>
    <xsl:variable name="warnings" select="count(//problem[@severity='1'])"/>
    <html>
      <head><title>Help check of <xsl:value-of select="@eclipsedir"/></title></head>
      <body>
        <h1>
          <xsl:choose>
            <xsl:when test="$errors &gt; 0"><img src="error.gif" alt="errors"/></xsl:when>
            <xsl:when test="$warnings &gt; 0"><img src="warning.gif" alt="warnings"/></xsl:when>
            <xsl:otherwise><img src="ok.gif" alt="ok"/></xsl:otherwise>
          </xsl:choose>
          Help check of <xsl:value-of select="@eclipsedir"/>
        </h1>
        <p>
          <xsl:if test="@url">Infocenter: <a href="{@url}"><xsl:value-of select="@url"/></a><br/></xsl:if>
          Run <xsl:value-of select="@date"/>, took <xsl:value-of select="@duration"/>.<br/>
          <xsl:value-of select="count(plugins/plugin)"/> help plugins, <xsl:value-of select="resources/@count"/> resources,
          <xsl:value-of select="resources/@links"/> links: <xsl:value-of select="$errors"/> errors,
          <xsl:value-of select="$warnings"/> warnings.
        </p>

        <h2>Problems</h2>
        <xsl:for-each select="resources/resource">
          <h3><xsl:value-of select="@name"/></h3>
          <ul>
            <xsl:for-each select="problem">
              <li>
                <xsl:choose>
                  <xsl:when test="@severity='0'"><img src="error.gif" alt="error"/></xsl:when>
                  <xsl:otherwise><img src="warning.gif" alt="warning"/></xsl:otherwise>
                </xsl:choose>
                <xsl:text> </xsl:text><xsl:value-of select="@message"/>
                <xsl:if test="@line"><br/><code><xsl:value-of select="@line"/></code></xsl:if>
              </li>
            </xsl:for-each>
          </ul>
        </xsl:for-each>

        <h2>Missing resources</h2>
        <ul>
          <xsl:for-each select="missing/link">
            <li><xsl:value-of select="@resource"/> (referenced <xsl:value-of select="@referencecount"/> times)</li>
          </xsl:for-each>
        </ul>

        <h2>Unchecked links</h2>
        <ul>
          <xsl:for-each select="unchecked/link"><li><xsl:value-of select="@uri"/></li></xsl:for-each>
        </ul>

        <xsl:if test="external">
          <h2>External links</h2>
          <ul>
            <xsl:for-each select="external/link">
              <li><a href="{@url}"><xsl:value-of select="@url"/></a>: <xsl:value-of select="@code"/><xsl:text> </xsl:text><xsl:value-of select="@message"/></li>
            </xsl:for-each>
          </ul>
        </xsl:if>

        <h2>Help plugins</h2>
        <ul>
          <xsl:for-each select="plugins/plugin"><li><xsl:value-of select="@name"/></li></xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
