/*
 * Reads one JSON command from standard input. For a command named "obravia", it turns each file
 * entry's base64 DI XML into HTML with an XSL stylesheet, renders that HTML to PDF, and stores the
 * PDF back in the entry. The stylesheet is picked from the DOI's DOCTYPE system id. DTD,
 * stylesheet and font paths all hang off baseDir, which main sets before any conversion runs.
 * createHtmlByDi parses the input twice, once as DOM to read the doctype and once through SAX for
 * the transform, and both parses share one entity resolver.
 */
package obravia;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Main {

    /**
     * Stays empty if main cannot find the code location, so every path starts with "/", for
     * example "/dtds/doc_type/type_A.xsl".
     */
    static String baseDir = "";
    static String dtdDir = "dtds";
    static String xslDir = "dtds/doc_type";
    static String fontDir = "font";
    //插入log4j物件
    private static Logger log = Logger.getLogger(Main.class);

    public static void main(String[] args) {
        log.info("start");
        try {
            File jar = new File(
                    Main.class
                            .getProtectionDomain()
                            .getCodeSource()
                            .getLocation()
                            .toURI());
            String jarPath = jar.getPath();
            // Run from a jar, the jar's folder is the base; otherwise the code location itself is.
            // Backslashes become "/" so that joining with "/" gives uniform paths on Windows.
            if (jarPath.toLowerCase().endsWith(".jar")) {
                baseDir = jar.getParent().replaceAll("\\\\", "/");
            } else {
                baseDir = jar.getPath().replaceAll("\\\\", "/");
            }
            log.info("BaseDir: " + baseDir);
        } catch (Exception e) {}





        try {
            BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
            // Only the first line is read, so the whole command JSON must arrive on one line.
            String s= stdIn.readLine();

            ObjectMapper mapper = new ObjectMapper();

            Command command = mapper.readValue(s, Command.class);

            log.info("name:" + command.getName());

            if (command.getName().equals("obravia")){
                for (int i=0; i<command.getFiles().size(); i++){
                    // Each entry is changed in place, so the final serialization of command
                    // carries the PDF results.
                    HashMap<String, Object> current = (HashMap)command.getFiles().get(i);
                    byte[] diBytes = Base64.decodeBase64(current.get("base64").toString());
                    log.info("obravia, di length:" + diBytes.length);
                    log.info("obravia, di to html start");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The HTML is buffered whole in memory because the PDF step needs it as a
                    // separate input stream.
                    boolean diToHtmlResult = createHtmlByDi(diBytes, bos);

                    byte[] htmlBytes = bos.toByteArray();
                    bos.close();
                    log.info("di to html done");

                    // Starts empty so that a failure in either stage leaves an empty pdfBase64
                    // string below.
                    byte[] pdfBytes = new byte[0];
                    if(diToHtmlResult){
                        log.info("HTML TO PDF start");
                        try {
                            bos = new ByteArrayOutputStream();
                            boolean result = createPDFByHtml(bos, new ByteArrayInputStream(htmlBytes));

                            if (result) {
                                pdfBytes = bos.toByteArray();
                                log.info("html to pdf done");
                                log.info("pdf length:" + pdfBytes.length);
                            } else {
                                log.info("createPDFByHtml error");
                            }
                            bos.close();
                        } catch (Exception e) {
                            log.error("html to pdf failed: " + e.getLocalizedMessage());
                            log.error("html to pdf failed: ", e);
                        }
                    }

                    // An entry such as {"base64":"..."} leaves as {"pdfBase64":"..."}, or with ""
                    // when no PDF was made.
                    current.remove("base64");
                    current.put("pdfBase64",pdfBytes.length == 0 ? "" : Base64.encodeBase64String(pdfBytes));
                }
            }

            // The command JSON, left unchanged when its name is not obravia, is written to stdout as
            // UTF-8.
            System.out.write(mapper.writeValueAsString(command).getBytes("UTF-8"));
        } catch (Exception e) {
            // Any failure before the write means nothing at all is printed to standard output.
            e.printStackTrace();
        }
    }


    /**
     * Returns null instead of throwing when the input is not well-formed XML, so the HTML must be
     * valid XML, not loose HTML.
     */
    private static Document loadXML(InputStream is) {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            // Secure processing lets the parser apply its resource limits while it reads the HTML.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db.parse(is);
        } catch (Exception ex) {
            log.error("loadXML failed", ex);
        }

        return null;
    }


    /**
     * HTML(XML) to PDF
     * @param pdfStream output PDF structure
     * @param htmlStream input HTML structure
     * @return true if the PDF was created
     */
    private static boolean createPDFByHtml(OutputStream pdfStream, InputStream htmlStream) {
        boolean result = false;

        try {
            ITextRenderer renderer = new ITextRenderer();

            ITextFontResolver fontResolver = renderer.getFontResolver();
            // The font must exist at baseDir/font/kaiu.ttf. It is embedded with Identity-H
            // encoding, and a missing file throws, which makes this method return false.
            fontResolver.addFont(baseDir + "/" + fontDir + "/kaiu.ttf", "Identity-H", true);

            renderer.setDocument(loadXML(htmlStream), null);
            renderer.layout();


            renderer.createPDF(pdfStream);
            // Set only after createPDF returns, so a partly written stream still reports false.
            result = true;
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * DI(XML) to HTML
     * @param diBytes input DI content in byte array
     * @return 處理結果</b></br>true : 成功</br>false :　失敗
     */
    private static boolean createHtmlByDi(byte[] diBytes, OutputStream htmlOutputStream) {
        ByteArrayInputStream diStream = new ByteArrayInputStream(diBytes);
        boolean result = false;
        try {
            String templateCode = "";
            // Shared by both parses so that DTD lookups behave the same in each.
            EntityResolver ent = new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    log.info("publicId: " + publicId + ", systemId: " + systemId);
                    try {
                        // Only system ids ending in .dtd or .ent (any case) are redirected, and
                        // only their file name is kept. For example, "some/path/123_A.dtd" becomes
                        // a file URI for baseDir/dtds/123_A.dtd.
                        if (systemId != null && (systemId.toLowerCase().endsWith(".dtd") || systemId.toLowerCase().endsWith(".ent")) ) {
                            File f = new File(systemId);
                            String dtdFile = new File(baseDir + "/" + dtdDir + "/" + f.getName()).toURI().toString();
                            log.info("return external entity: " + dtdFile);
                            return new InputSource(dtdFile);
                        }
                    } catch (Exception ex) {
                    }
                    // Every other entity, and any id that fails above, resolves to empty input
                    // instead of being fetched.
                    return new InputSource(new StringReader(""));
                }
            };

            // get template code from the DOCTYPE system id to compose basename of XSL
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setEntityResolver(ent);
                // This parse reads diStream to its end, so it must be rewound before the second
                // parse.
                Document diDoc = builder.parse(new InputSource(diStream));
                String systemId = diDoc.getDoctype().getSystemId();
                // Group 2 is the single character 0-9 or A-C after the leading digits and
                // underscore. For example, "123_B_x.dtd" gives "B", which selects type_B.xsl.
                Pattern pattern = Pattern.compile("(\\d+)_([0-9A-C])_?(.*).dtd", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(systemId);
                // The find result is not checked. With no match, group throws, the catch below
                // runs, and templateCode stays "", which points the lookup at type_.xsl.
                matcher.find();
                templateCode = matcher.group(2);
            } catch(Exception e) {
                e.printStackTrace();
                log.error(e);
                log.error(e.getStackTrace());
                log.error("failed!",e);
            }
            // With no mark set, reset returns a ByteArrayInputStream to offset 0, so the transform
            // reads the same bytes from the start.
            diStream.reset();
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness is set so the stylesheet's namespace-qualified patterns can
            // match the source elements.
            parserFactory.setNamespaceAware(true);
            SAXParser parser = parserFactory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setEntityResolver(ent);

            SAXSource source = new SAXSource(reader, new InputSource(diStream));

            // start process
            File xsltFile = new File(baseDir + "/" + xslDir + "/type_" + templateCode + ".xsl");

            // A missing stylesheet is turned into an exception so it takes the same failure path,
            // and the method returns false.
            if (!xsltFile.exists()) {
                log.info(xsltFile + " not found.");
                throw new Exception(xsltFile + " not found.");
            }

            TransformerFactory tFactory = TransformerFactory.newInstance();
            StreamSource streamSource = new StreamSource(xsltFile);
            Transformer transformer = tFactory.newTransformer(streamSource);
            // The SAX reader parses the DI again here, using the same resolver, while writing HTML
            // straight into the caller's stream.
            transformer.transform(source, new StreamResult(htmlOutputStream));
            result = true;
            log.info("di to html done");
        } catch (Exception e) {
            log.error("di to html failed:" + e.getLocalizedMessage());
            log.error("di to html failed:", e);
        }
        return result;
    }
}
