/*
 * Checks that Decompress.unzip reports success and writes the entry's bytes under the target for a
 * complete archive, and reports failure for the same archive cut in half.
 */
package com.selribex.common.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DecompressTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unzipTellsAWholeArchiveFromACutOne() throws Exception {
        byte[] content = new byte[20000];
        // A fixed seed keeps the bytes the same on every run, and random bytes barely compress, so
        // the stored entry stays near 20000 bytes and half the archive ends inside its data.
        new Random(7).nextBytes(content);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("pics/a.bin"));
            out.write(content);
            out.closeEntry();
        }
        byte[] whole = zip.toByteArray();

        // The target ends with a separator because the entry's path is appended to it directly, as
        // the check below reads it back.
        String target = folder.newFolder("whole").getPath() + File.separator;
        assertTrue(new Decompress(new ByteArrayInputStream(whole), target).unzip(null));
        assertArrayEquals(content, Files.readAllBytes(new File(target + "pics/a.bin").toPath()));

        // the download broke off halfway through the entry
        byte[] cut = Arrays.copyOf(whole, whole.length / 2);
        // A fresh folder keeps the whole archive's extracted file out of this run.
        assertFalse(new Decompress(new ByteArrayInputStream(cut), folder.newFolder("cut").getPath() + File.separator).unzip(null));
    }
}
