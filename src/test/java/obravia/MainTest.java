/*
 * Tests Main end to end by swapping System.in and System.out, feeding one JSON command line and
 * parsing the JSON written back. The tests check that a command with another name is echoed
 * unchanged, and that DI documents in an "obravia" command come back with a pdfBase64 holding a
 * PDF. An entry lacking a DOCTYPE gets an empty string while the others still convert. Conversion
 * is also checked in a separate JVM whose classes sit under a path containing a space.
 */
package obravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class MainTest {

    /** Runs Main.main with the given stdin line and returns what it wrote to stdout. */
    static String run(String command) throws Exception {
        // The real streams are kept so the finally block restores them even when main throws;
        // otherwise later tests would use the swapped streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream((command + "\n").getBytes("UTF-8")));
            System.setOut(new PrintStream(bos, true, "UTF-8"));
            Main.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return bos.toString("UTF-8");
    }

    @Test
    public void otherCommandIsWrittenBackUnchanged() throws Exception {
        String command = "{\"name\":\"other\",\"files\":[{\"x\":1},{\"y\":\"z\"}]}";
        // Exact equality requires the command back with the same field order, no added spaces and
        // no trailing newline.
        assertEquals(command, run(command));
    }

    /** Runs the obravia command on the given DI documents and returns each entry's pdfBase64. */
    static String[] convert(byte[]... dis) throws Exception {
        StringBuilder files = new StringBuilder();
        for (byte[] di : dis) {
            // A comma goes before every entry but the first, so two documents give
            // [{"base64":"..."},{"base64":"..."}].
            files.append(files.length() == 0 ? "" : ",").append("{\"base64\":\"").append(Base64.encodeBase64String(di)).append("\"}");
        }
        Command answer = new ObjectMapper().readValue(run("{\"name\":\"obravia\",\"files\":[" + files + "]}"), Command.class);
        String[] pdfs = new String[dis.length];
        for (int i = 0; i < dis.length; i++) {
            // Entries come back as maps, hence the cast; index i is taken to match the i-th input
            // document.
            pdfs[i] = (String) ((Map) answer.getFiles().get(i)).get("pdfBase64");
        }
        return pdfs;
    }

    static byte[] letter() throws Exception {
        return Files.readAllBytes(Paths.get("example/letter.di"));
    }

    @Test
    public void lettersConvertToPdf() throws Exception {
        for (String pdf : convert(letter(), letter())) {
            // ISO-8859-1 maps each byte to one char, so binary PDF bytes decode without loss
            // before the header check.
            assertTrue(new String(Base64.decodeBase64(pdf), "ISO-8859-1").startsWith("%PDF-"));
        }
    }

    @Test
    public void entryWithoutDoctypeGetsEmptyPdfWhileOthersConvert() throws Exception {
        byte[] noDoctype = new String(letter(), "UTF-8").replaceAll("<!DOCTYPE[^>]*>", "").getBytes("UTF-8");
        String[] pdfs = convert(noDoctype, letter());
        assertEquals("", pdfs[0]);
        assertTrue(pdfs[1].length() > 0);
    }

    @Test
    public void letterConvertsWhenInstalledInDirectoryWithSpace() throws Exception {
        Path classes = Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path copy = Files.createTempDirectory(classes.getParent(), "installed with space");
        for (Path p : (Iterable<Path>) Files.walk(classes)::iterator) {
            // Files.walk lists each directory before its contents, so directories exist before
            // their files are copied; REPLACE_EXISTING covers the root, which resolves to the
            // already created copy.
            Files.copy(p, copy.resolve(classes.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // The copy comes first on the class path, so Main is loaded from the spaced directory.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                copy + File.pathSeparator + System.getProperty("java.class.path"), "obravia.Main")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        java.getOutputStream().write(("{\"name\":\"obravia\",\"files\":[{\"base64\":\"" + Base64.encodeBase64String(letter()) + "\"}]}\n").getBytes("UTF-8"));
        java.getOutputStream().close();
        String answer = new BufferedReader(new InputStreamReader(java.getInputStream(), "UTF-8")).readLine();
        // "JVBERi0" is the Base64 form of the "%PDF-" header.
        assertTrue(answer, answer.contains("\"pdfBase64\":\"JVBERi0"));
    }
}
