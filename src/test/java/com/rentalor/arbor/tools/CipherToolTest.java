/*
 * Encrypts a file through `CipherTool`'s `main` and decrypts the output with `StreamUtils`, using
 * the key built from its passphrase bytes, expecting the original text back.
 */
package com.rentalor.arbor.tools;

import static org.junit.Assert.assertEquals;

import com.rentalor.arbor.services.utils.StreamUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CipherToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void encryptedFileDecryptsBackToInput() throws Exception {
		File in = tmp.newFile("in.txt");
		Files.write(in.toPath(), "<pci>config</pci>".getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "out.dat");

		CipherTool.main(new String[] { in.getPath(), out.getPath() });

		StreamUtils su = new StreamUtils();
		// Decryption uses the key `StreamUtils` derives from its own passphrase, so the round trip
		// holds only if `CipherTool` encrypts with that same key.
		try (InputStream is = su.decryptedFileToStream(out.getPath(), su.getSecretKey(StreamUtils.getPassPhraseInBytes()))) {
			assertEquals("<pci>config</pci>", new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
