package obravia;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

    /** Runs Main.main with the given stdin line and returns what it wrote to stdout. */
    static String run(String command) throws Exception {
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
        assertEquals(command, run(command));
    }
}
