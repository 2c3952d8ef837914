/*
 * Tests the command-line tool and ExifToolProcess against images tagged by an exiftool found on
 * the PATH, each test in its own temporary folder with trial state reset first. image() draws a
 * picture, saves it with ImageIO in the format named by its extension and tags it through
 * exiftool. tags() reads back only Artist and Title, so an empty trimmed answer means both tags
 * are gone. The stay-open test checks that one process answers requests and that a killed process
 * is replaced.
 */
package app.exiftool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.report.MetadataReport;
import testutil.Cli;

class ExifToolProcessTest {

    @TempDir
    Path dir;

    @BeforeEach
    void newTrial() {
        Cli.resetTrial();
    }

    /** A 64x64 picture with EXIF/PNG Artist and XMP Title, written by exiftool. */
    private File image(String name) throws Exception {
        BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // Red comes from x, green from y and blue from x + y; at (63, 63) each channel is
                // 252, within 0..255.
                picture.setRGB(x, y, (x * 4) << 16 | (y * 4) << 8 | (x + y) * 2);
            }
        }
        File file = dir.resolve(name).toFile();
        // "jpg" or "png", taken from after the last dot of the name, picks the ImageIO writer.
        ImageIO.write(picture, name.substring(name.lastIndexOf('.') + 1), file);
        exiftool("-overwrite_original", "-Artist=Ana Autor", "-XMP:Title=Titulo secreto", file.getPath());
        return file;
    }

    private static String exiftool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "exiftool";
        System.arraycopy(args, 0, command, 1, args.length);
        // Merging stderr makes exiftool's error messages part of the returned text. Reading all
        // output before waitFor keeps a full pipe from blocking the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    private static String tags(File file) throws Exception {
        return exiftool("-s", "-Artist", "-Title", file.getPath());
    }

    @Test
    void viewPrintsTheGroupsAndTagsOfEachFile() throws Exception {
        String out = Cli.run("-f", image("e.jpg").getPath(), image("f.png").getPath(), "-metadata", "view");
        // Each file name is expected on a line of its own, followed by its group headers and tag
        // lines.
        assertTrue(out.contains("e.jpg\n") && out.contains("f.png\n"), out);
        assertTrue(out.contains("---- EXIF ----\n") && out.contains("---- PNG ----\n"), out);
        assertTrue(out.contains("Artist: Ana Autor") && out.contains("Title: Titulo secreto"), out);
    }

    @Test
    void removeCleansInPlaceOrIntoTheOutputFolder() throws Exception {
        File inPlace = image("a.jpg");
        File kept = image("b.png");
        File out = dir.resolve("out").toFile();
        Cli.run("-f", inPlace.getPath(), "-metadata", "remove");
        Cli.run("-f", kept.getPath(), "-metadata", "remove", "-o", out.getPath());
        // Without -o the source itself is cleaned. With -o the source keeps its tags and the copy
        // of the same name in out is clean.
        assertEquals("", tags(inPlace).trim());
        assertTrue(tags(kept).contains("Ana Autor"));
        assertEquals("", tags(new File(out, "b.png")).trim());
    }

    @Test
    void aDamagedImageIsReportedAndTheRunGoesOn() throws Exception {
        byte[] noise = new byte[2000];
        // A fixed seed gives the same non-image bytes on every run. The run must report them and
        // still clean the good file listed after them.
        new Random(1).nextBytes(noise);
        File damaged = dir.resolve("bad.jpg").toFile();
        Files.write(damaged.toPath(), noise);
        File good = image("good.jpg");
        String out = Cli.run("-f", damaged.getPath(), good.getPath(), "-metadata", "remove");
        assertTrue(out.contains("Error in file: " + damaged.getPath() + " :::: Error: Not a valid JPG"), out);
        assertEquals("", tags(good).trim());
    }

    @Test
    void oneProcessServesAllRequestsAndIsStartedAgainWhenItDies() throws Exception {
        File file = image("c.jpg");
        ExifToolProcess tool = new ExifToolProcess(ExifToolOption.STAY_OPEN);
        MetadataReport report = tool.readMetadata(file);
        assertEquals(null, report.getEntries().get("---- XMP ----"));
        assertEquals("Titulo secreto", report.getEntries().get("[XMP] Title"));
        // Destroys each child process of the JVM and waits for it to exit; exactly one child, the
        // exiftool kept open by the read, is expected. The writes below must then work with a new
        // process.
        assertEquals(1, ProcessHandle.current().children().peek(p -> p.destroyForcibly()).map(p -> p.onExit().join()).count());
        // The folder of the copy does not exist yet, as with the watchers' temporary folder
        File out = dir.resolve("tmp").resolve("x").toFile();
        // The target folder tmp/x does not exist yet. Mapping "-All:all" to an empty value asks
        // for every tag to be removed in the copy, while the source keeps its Artist.
        String answer = tool.writeMetadata(file, Collections.singletonMap("-All:all", ""), out.getPath());
        tool.stop();
        assertTrue(answer.contains("1 image files created") && !answer.toLowerCase().contains("error"), answer);
        assertEquals("", tags(new File(out, "c.jpg")).trim());
        assertTrue(tags(file).contains("Ana Autor"));

        // A value of several lines is written whole
        answer = tool.writeMetadata(file, Collections.singletonMap("-XMP:Title", "First line\nSecond \\ line"), "");
        tool.stop();
        assertTrue(answer.contains("1 image files updated") && !answer.toLowerCase().contains("error"), answer);
        assertEquals("First line\nSecond \\ line", exiftool("-b", "-XMP:Title", file.getPath()));
    }
}
