package obravia;

import java.util.List;

/**
 * The JSON command read from stdin and written back to stdout.
 */
public class Command {

    /**
     * Main converts only commands named obravia; a command with any other name is written back
     * unchanged.
     */
    private String name;
    // Entries are read as maps; Main edits each one in place.
    private List<Object> files;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Object> getFiles() {
        return files;
    }

    public void setFiles(List<Object> files) {
        this.files = files;
    }
}
