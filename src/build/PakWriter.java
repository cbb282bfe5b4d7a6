import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the game's resource pack (/data.pak) in the format mmae.util.PackLoader reads.
 * Usage: java PakWriter.java OUT.pak DIR...
 * Every file in the folders becomes an entry named "/" + its file name. A file named NAME.txt is
 * the readable source of a binary file NAME: each integer in it is one byte, any other word its
 * characters (a map's cells and events).
 * The pack starts with its index, lines "\nNAME,SIZE\r" with each byte stored minus 127; the first
 * line is the index's own entry (a 13-character name), then the entries' data follow in order.
 */
public class PakWriter {

    private static final String INDEX_NAME = "/index.table1";

    public static void main(String[] args) throws Exception {
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        for (int d = 1; d < args.length; d++) {
            File[] files = new File(args[d]).listFiles();
            // listFiles gives no set order, so sorting makes the same folders always give the same
            // pack. A path that is not a folder gives null and fails here.
            Arrays.sort(files);
            for (File file : files) {
                String name = "/" + file.getName();
                byte[] bytes = Files.readAllBytes(file.toPath());
                if (name.endsWith(".txt")) {
                    name = name.substring(0, name.length() - 4);
                    bytes = fromTokens(new String(bytes, "UTF-8"));
                }
                names.add(name);
                data.add(bytes);
            }
        }
        StringBuilder rest = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            rest.append('\n').append(names.get(i)).append(',').append(data.get(i).length).append('\r');
        }
        int length = rest.length();
        String first;
        // The index's first line holds the index's own length, its own digits included, so the
        // count is redone until it stops changing. With 95 chars of other lines, 18 gives 113, 19
        // gives 114, and 114 holds.
        do {
            first = "\n" + INDEX_NAME + "," + length + "\r";
            length = first.length() + rest.length();
        } while (!first.equals("\n" + INDEX_NAME + "," + length + "\r"));
        // The sizes above are counted in chars, which match the bytes only while every name is
        // ASCII.
        byte[] index = (first + rest).getBytes("US-ASCII");
        for (int i = 0; i < index.length; i++) {
            index[i] = (byte) (index[i] - 127);
        }
        File out = new File(args[0]);
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            os.write(index);
            for (byte[] bytes : data) {
                os.write(bytes);
            }
        }
    }

    private static byte[] fromTokens(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String token : text.trim().split("\\s+")) {
            if (token.matches("-?\\d+")) {
                // write keeps only the low eight bits, so -1 and 255 give the same byte.
                bytes.write(Integer.parseInt(token));
            } else {
                bytes.write(token.getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }
}
