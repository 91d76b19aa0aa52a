<?xml version="1.0" encoding="UTF-8"?>
<!-- 函 (template code 2) to XHTML on an A4 page -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/1999/xhtml">
    <xsl:output method="xml" encoding="UTF-8"/>

    <xsl:template match="/函">
        <html>
            <head>
                <style>
                    @page { size: A4; margin: 2.5cm 2cm; }
                    body { font-family: "DFKai-SB", "AR PL KaitiM Big5"; font-size: 14pt; }
                    h1 { text-align: center; font-size: 20pt; }
                </style>
            </head>
            <body>
                <h1><xsl:value-of select="發文機關"/>　函</h1>
                <p>受文者：<xsl:value-of select="受文者"/></p>
                <p>發文日期：<xsl:value-of select="發文日期"/></p>
                <p>發文字號：<xsl:value-of select="發文字號"/></p>
                <p>主旨：<xsl:value-of select="主旨"/></p>
                <p>說明：</p>
                <ol>
                    <xsl:for-each select="說明/條列">
                        <li><xsl:value-of select="."/></li>
                    </xsl:for-each>
                </ol>
                <p>正本：<xsl:value-of select="正本"/></p>
                <p>副本：<xsl:value-of select="副本"/></p>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
