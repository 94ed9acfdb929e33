package de.obvivex.tksuitees;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The PBX stand-in's data file (stubs/pbx), as tests set it; the stand-in re-reads it on change. */
public final class PbxData {
    /** Which stand-in network the build uses (stubs/pbx/netns.sh, PBX_NET): 10.77.NET.2 is the PBX. */
    public static final String NET = System.getProperty("pbx.net", "0");
    /** The PBX's address, and the app's own address on that network. */
    public static final String PBX_IP = "10.77." + NET + ".2";
    public static final String APP_IP = "10.77." + NET + ".1";
    private static final File RUN_DIR = new File("/tmp/pbx-standin-" + NET);
    private static long stamp = System.currentTimeMillis();

    private PbxData() {}

    /** The sample data file that ships with the stand-in. */
    public static JsonObject sample() {
        try {
            return new Gson().fromJson(new String(Files.readAllBytes(new File("stubs/pbx/data.json").toPath()),
                    StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the stand-in serve this data, with its action state reset. */
    public static void use(JsonObject data) {
        try {
            File tmp = new File(RUN_DIR, "data.json.tmp");
            Files.write(tmp.toPath(), new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));
            // a new mtime for every file, so the stand-in sees the change even within one second
            stamp = Math.max(stamp + 2000, System.currentTimeMillis());
            tmp.setLastModified(stamp);
            Files.move(tmp.toPath(), new File(RUN_DIR, "data.json").toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the stand-in logged so far: one line per request. */
    public static String log() {
        try {
            return new String(Files.readAllBytes(new File(RUN_DIR, "pbx.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
