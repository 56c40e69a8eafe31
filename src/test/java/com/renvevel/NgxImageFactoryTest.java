/*
 * Checks that saving a logo as binary creates no BTP folder in the public Pictures directory when
 * that folder's path cannot be made.
 */
package com.renvevel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NgxImageFactoryTest {
	@Test
	public void aLogoIsNotSavedWhereNoFolderCanBeMade() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The BTP folder's place leads under a plain file, where no folder can be made.
		File plain = new File(pictures, "plain");
		assertTrue(plain.createNewFile());
		// The link points to plain/BTP, a path under a regular file, so no directory can be
		// created at the link's target.
		Files.createSymbolicLink(new File(pictures, "BTP").toPath(), new File(plain, "BTP").toPath());
		NgxImageFactory.saveLogoAsBinary(RuntimeEnvironment.getApplication(), new byte[8], 8, 8);
		// File.exists follows the symbolic link, so it stays false as long as no folder appeared
		// at plain/BTP.
		assertFalse(new File(pictures, "BTP").exists());
	}
}
