/*
 * Packs a UTF-8 file of index-tab-text lines into a binary string table and writes it to the path
 * in the second argument. Lines are collected in a TreeMap, so the highest index gives the count
 * and indices are written in order, with gaps left as empty strings. The strings are written to a
 * memory buffer first, so every offset is known before the header and offset table go to the file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;

/**
 * Packs "index<TAB>text" lines into the text.dat read by ResourceLoader: 2 header bytes, short n,
 * n + 1 int offsets into the string area, then n strings written with writeUTF. Missing indices
 * are empty strings. Usage: java TextPack.java texts.txt text.dat
 */
public class TextPack {
    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : lines) {
            if (line.isEmpty()) {
                continue;
            }
            int tab = line.indexOf('\t');
            // A line with no tab is an index alone and gets an empty string, e.g. "7" gives index
            // 7 with "". A repeated index keeps its last line.
            String index = tab < 0 ? line : line.substring(0, tab);
            texts.put(Integer.parseInt(index.trim()), tab < 0 ? "" : line.substring(tab + 1));
        }
        // Count is the highest index plus one, e.g. keys {0, 3} give n = 4, with 1 and 2 empty.
        // Negative keys are never written, since the loop starts at 0.
        int n = texts.isEmpty() ? 0 : texts.lastKey() + 1;

        ByteArrayOutputStream area = new ByteArrayOutputStream();
        DataOutputStream strings = new DataOutputStream(area);
        int[] offsets = new int[n + 1];
        for (int i = 0; i < n; i++) {
            // Offsets count from the start of the string area. writeUTF adds a 2-byte length, so
            // "" then "ab" give offsets 0, 2 and 6.
            offsets[i] = strings.size();
            strings.writeUTF(texts.getOrDefault(i, ""));
        }
        // The closing offset lets a reader take any string's length as the next offset minus its
        // own.
        offsets[n] = strings.size();

        File out = new File(args[1]);
        if (out.getAbsoluteFile().getParentFile() != null) {
            out.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (DataOutputStream data = new DataOutputStream(new FileOutputStream(out))) {
            data.writeByte(0);
            data.writeByte(0);
            data.writeShort(n);
            for (int offset : offsets) {
                data.writeInt(offset);
            }
            area.writeTo(data);
        }
    }
}
