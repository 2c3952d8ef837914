/*
 * Removes metadata from a RIFF AVI file by copying it to the output path, rewriting the copy in
 * place and then handing it to AppUtils.finishFile. cleanMp3 validates the paths and the input,
 * walks each top-level RIFF block of type AVI or AVIX, and passes its body to cleanChunks, which
 * descends into LIST chunks and converts INFO lists and IDIT and _PMX chunks to JUNK through
 * toJunk. Chunk sizes never change, so every offset in the file stays the same. Failures come back
 * as message keys, not exceptions.
 */
package app.metadata;

import app.model.FileMetadata;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.commons.io.FileUtils;

import view.MetaCleanCL;

/**
 * Limpia los metadatos de un vídeo .avi: los bloques RIFF de información (LIST INFO), la fecha
 * de grabación (IDIT) y el XMP (_PMX) pasan a ser bloques JUNK del mismo tamaño con ceros.
 */
public final class Mp3MetadataCleaner {

    private Mp3MetadataCleaner() { }

    public static final String cleanMp3(String inputFile, String outputFile, FileMetadata metadata, Boolean replace) {
        String result = "NoInicializado";

        // Input and output must differ because the copy is edited in place; an identical path
        // returns this key.
        if (inputFile.contentEquals(outputFile)) {
            return "ScheduledTaskMsg14";
        }

        File input = new File(inputFile);
        File output = new File(outputFile);
        try {
            if (!input.exists()) {
                return "ficheroNoExiste";
            } else if (input.length() == 0) {
                return "ficheroVacio";
            } else if (!input.canRead()) {
                return "PermisosLectura";
            }

            // Dummy mode stops after validation, before anything is copied or written.
            if (metadata.isDummy()) {
                return "correcto::::Dummie";
            }

            // Only the copy is opened for writing; the input is just read by the copy.
            FileUtils.copyFile(input, output);
            try (RandomAccessFile avi = new RandomAccessFile(output, "rw")) {
                //  Un .avi puede tener varios bloques RIFF (AVI / AVIX)
                long position = 0;
                // Each block needs 12 bytes for id, size and form type. Example: a first RIFF with
                // size 1000 spans 8 + 1000 bytes, so the next one is looked for at 1008; an odd
                // size adds one pad byte.
                while (position + 12 <= avi.length()) {
                    avi.seek(position);
                    String id = readId(avi);
                    long size = readSize(avi);
                    String type = readId(avi);
                    // A malformed first block means the file is not an AVI and aborts; a malformed
                    // later block only ends the scan, keeping what was already cleaned.
                    if (!id.equals("RIFF") || !(type.equals("AVI ") || type.equals("AVIX")) || position + 8 + size > avi.length()) {
                        if (position == 0) {
                            throw new IOException("ficheroCorrupto");
                        }
                        break;
                    }
                    // The body runs from after the 12-byte header to 8 + size bytes from the block
                    // start, since size counts the form type but not the id and size fields.
                    cleanChunks(avi, position + 12, position + 8 + size);
                    position += 8 + size + (size & 1);
                }
            }

            result = AppUtils.finishFile(metadata, inputFile, outputFile, replace);

        } catch (Exception e) {
            // result only changes when finishFile returns, so here it still holds its initial
            // value and the partly rewritten copy is deleted.
            if (output.exists() && !result.contains("correcto")) {
                output.delete();
            }
            // Keys are chosen in order: write permission on the input first, then the corrupt
            // marker thrown above or an early end of file, then the raw exception message.
            if (!input.canWrite()) {
                result = "PermisosEscritura";
            } else if ("ficheroCorrupto".equals(e.getMessage()) || e instanceof java.io.EOFException) {
                result = "ficheroCorrupto";
            } else if (e.getMessage() != null) {
                result = e.getMessage();
            } else {
                result = "error";
            }
        }
        return result;
    }

    /**
     * Recorre los bloques entre start y end; entra en las listas salvo la de los datos (movi).
     */
    private static void cleanChunks(RandomAccessFile avi, long start, long end) throws IOException {
        long position = start;
        while (position + 8 <= end) {
            avi.seek(position);
            String id = readId(avi);
            long size = readSize(avi);
            // A child running past its parent's end counts as corruption and aborts the whole
            // clean.
            if (position + 8 + size > end) {
                throw new IOException("ficheroCorrupto");
            }
            // size >= 4 guarantees that the list type lies inside the chunk.
            if (id.equals("LIST") && size >= 4) {
                String type = readId(avi);
                if (type.equals("INFO")) {
                    toJunk(avi, position, size);
                } else if (!type.equals("movi")) {
                    // The recursion is bounded by this list's own end, so children are never read
                    // past their parent.
                    cleanChunks(avi, position + 12, position + 8 + size);
                }
            } else if (id.equals("IDIT") || id.equals("_PMX")) {
                toJunk(avi, position, size);
            }
            // The same odd-size padding rule as the top level keeps the walk on even offsets.
            position += 8 + size + (size & 1);
        }
    }

    /**
     * Renames the chunk id and zeroes its payload but leaves the size field, so the chunk keeps
     * its length and is skipped as padding; for an INFO list the list type is zeroed too.
     */
    private static void toJunk(RandomAccessFile avi, long position, long size) throws IOException {
        avi.seek(position);
        avi.write(new byte[] {'J', 'U', 'N', 'K'});
        avi.seek(position + 8);
        avi.write(new byte[(int) size]);
    }

    /**
     * ISO-8859-1 maps each byte to one char, so any four bytes give a four-character id for the
     * comparisons.
     */
    private static String readId(RandomAccessFile avi) throws IOException {
        byte[] id = new byte[4];
        avi.readFully(id);
        return new String(id, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static long readSize(RandomAccessFile avi) throws IOException {
        byte[] size = new byte[4];
        avi.readFully(size);
        // Sizes are little-endian unsigned 32-bit; masking with 0xFFL avoids sign extension, so
        // bytes 10 00 00 00 give 16 and FF FF FF FF gives 4294967295, not -1.
        return (size[0] & 0xFFL) | (size[1] & 0xFFL) << 8 | (size[2] & 0xFFL) << 16 | (size[3] & 0xFFL) << 24;
    }
}
