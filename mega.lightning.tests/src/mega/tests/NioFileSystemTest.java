/*
 * Tests the "nio" EFS file system that shows a jar's entries as a folder tree. setUp writes a
 * fresh two-entry jar into a temporary directory and derives the root URI by switching its scheme
 * to nio; stores inside the jar are addressed as that root, "!" and the entry path. Tests read and
 * write through a linked folder and through stores, check that a write holds the jar against other
 * access until it closes and that a failed open releases it, and cover mkdir, toLocalFile and a
 * rebuilt tree. Another test lets the framework workspace link and index the jar of the version
 * named in a pom. tearDown deletes any project a test created.
 */
package mega.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mega.AuraPreferences;
import mega.core.index.AuraJob;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.tern.TernServer;
import mega.nio.fs.NIOFileSystem;
import mega.nio.fs.NIOFileTree;
import mega.nio.fs.Store;
import mega.nio.fs.URIUtil;

/** The nio file system: a jar read and written as a folder. */
public class NioFileSystemTest {

	/**
	 * After this entry is rewritten the controller entry is checked unchanged, showing that a
	 * write touches only its own entry.
	 */
	static final String CMP = "<aura:component><aura:attribute name=\"label\" type=\"String\"/></aura:component>";
	static final String JS = "({ press : function(cmp, event, helper) { } })";

	File jar;
	URI root;
	IProject project;

	/** A jar holding aura/ui/button/button.cmp and its controller. */
	public static File makeJar(File dir, String name) throws Exception {
		File jar = new File(dir, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("aura/ui/button/button.cmp"));
			out.write(CMP.getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("aura/ui/button/buttonController.js"));
			out.write(JS.getBytes(StandardCharsets.UTF_8));
		}
		return jar;
	}

	@BeforeEach
	public void setUp() throws Exception {
		// The temporary directory's name holds a space, so jar.toURI() carries it encoded as %20
		// and the nio URI must keep it that way.
		jar = makeJar(Files.createTempDirectory("nio test").toFile(), "ui-1.0.jar");
		// as IDESupport and AuraResources make it from the jar's location
		root = URIUtil.parse(jar.toURI().toString()).setScheme("nio").toURI();
	}

	@AfterEach
	public void tearDown() throws Exception {
		if (project != null) {
			project.delete(true, true, null);
		}
	}

	/**
	 * Reads into one 8192-byte buffer and stops at end of stream or when the buffer is full; the
	 * entries used here are far smaller.
	 */
	static String read(InputStream in) throws Exception {
		try (InputStream i = in) {
			byte[] b = new byte[8192];
			int n, len = 0;
			while ((n = i.read(b, len, b.length - len)) > 0) {
				len += n;
			}
			return new String(b, 0, len, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads the jar directly with ZipFile, not through nio, so assertions see what was really
	 * written to disk; returns null for a missing entry.
	 */
	static String entry(File jar, String name) throws Exception {
		try (ZipFile zip = new ZipFile(jar)) {
			ZipEntry e = zip.getEntry(name);
			return e == null ? null : read(zip.getInputStream(e));
		}
	}

	IFileStore store(String sub) throws Exception {
		// For example store("/aura/ui/button/button.cmp") addresses that entry inside the jar
		// behind root.
		return EFS.getStore(URI.create(root + "!" + sub));
	}

	@Test
	public void jarLinkedAsFolderListsReadsAndWrites() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("nioLink");
		project.create(null);
		project.open(null);
		// The link name ends with .jar.link, the same suffix the framework test expects for the
		// links it creates.
		IFolder link = project.getFolder("ui-1.0.jar.link");
		link.createLink(root, IResource.NONE, null);

		IFolder button = link.getFolder("aura/ui/button");
		// Sorted because members gives no fixed order.
		assertEquals(Arrays.asList("button.cmp", "buttonController.js"), Arrays.stream(button.members())
				.map(IResource::getName).sorted().collect(Collectors.toList()));
		IFile cmp = button.getFile("button.cmp");
		assertEquals(CMP, read(cmp.getContents()));

		String changed = CMP.replace("String", "Boolean");
		// force is true and no local history is kept for the write.
		cmp.setContents(new ByteArrayInputStream(changed.getBytes(StandardCharsets.UTF_8)), true, false, null);
		// The change is visible both in the jar on disk and when read back through the link.
		assertEquals(changed, entry(jar, "aura/ui/button/button.cmp"));
		assertEquals(changed, read(cmp.getContents()));
		assertEquals(JS, entry(jar, "aura/ui/button/buttonController.js"));
	}

	@Test
	public void frameworkWorkspaceLinksAndIndexesTheJarsOfThePomsVersion() throws Exception {
		AuraPreferences.setIndexerEnabled(true);
		IProject core = ResourcesPlugin.getWorkspace().getRoot().getProject("core");
		IProject build = ResourcesPlugin.getWorkspace().getRoot().getProject("build");
		try {
			core.create(null);
			core.open(null);
			// The pom's aura.version picks which jar under the build project's repository folder
			// is linked.
			ExplorerSample.write(core, "pom.xml", pom("1.0"));
			build.create(null);
			build.open(null);
			String dir = "repository/org/auraframework/aura/1.0/";
			ExplorerSample.write(build, dir + "aura-1.0.jar", "");
			// The file is first created empty and then given the jar's bytes.
			build.getFile(dir + "aura-1.0.jar").setContents(new java.io.FileInputStream(jar), true, false, null);
			AuraWorkspace.get().addLightningNature(true, build);
			AuraWorkspace.get().requestRebuild();

			AuraElement button = ExplorerSample.waitFor(build, "ui:button");
			IFolder link = build.getFolder(dir + "aura-1.0.jar.link");
			assertTrue(link.isLinked() && link.isDerived());
			assertEquals("nio", link.getRawLocationURI().getScheme());
			// The indexed component's file is the one under the link, not a copy elsewhere.
			assertEquals(link.getFile("aura/ui/button/button.cmp").getFullPath(),
					((IFile) button.getAdapter(IFile.class)).getFullPath());
			// Asks Tern for the files it holds; the controller inside the jar must be among them,
			// under the link's workspace-relative path.
			Object files = TernServer.get().request(Collections.singletonMap("query",
					Collections.singletonMap("type", "files"))).get("files");
			assertTrue(String.valueOf(files).contains(link.getFullPath().makeRelative() + "/aura/ui/button/buttonController.js"),
					String.valueOf(files));

			// another version: the link of 1.0 goes
			ExplorerSample.write(core, "pom.xml", pom("2.0"));
			// Polls for up to a minute, joining the Aura jobs each time, until the link of the old
			// version is removed.
			long end = System.currentTimeMillis() + 60_000;
			while (link.exists() && System.currentTimeMillis() < end) {
				Job.getJobManager().join(AuraJob.AURA_FAMILY, null);
				Thread.sleep(200);
			}
			assertTrue(!link.exists(), "the link of the old version stayed");
		} finally {
			// Deleting both projects and joining the jobs keeps indexing work from these projects
			// out of later tests.
			core.delete(true, true, null);
			build.delete(true, true, null);
			Job.getJobManager().join(AuraJob.AURA_FAMILY, null);
		}
	}

	static String pom(String version) {
		// Minimal pom holding only the aura.version property.
		return "<project><properties><aura.version>" + version + "</aura.version></properties></project>";
	}

	@Test
	public void readWaitsForAnOpenWriteOfTheSameJar() throws Exception {
		IFileStore cmp = store("/aura/ui/button/button.cmp");
		IFileStore js = store("/aura/ui/button/buttonController.js");
		// The output stream stays open, holding the jar for writing, while another thread reads a
		// different entry of the same jar.
		OutputStream out = cmp.openOutputStream(EFS.NONE, null);
		CompletableFuture<String> reader = CompletableFuture.supplyAsync(() -> {
			try {
				return read(js.openInputStream(EFS.NONE, null));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Half a second gives the reader time to finish if nothing held it back.
		Thread.sleep(500);
		assertTrue(!reader.isDone(), "the read took the jar while it was open for writing");
		out.write("<aura:component/>".getBytes(StandardCharsets.UTF_8));
		// Closing the stream ends the write; the reader must then finish, and the jar must hold
		// the new text.
		out.close();
		assertEquals(JS, reader.get(10, TimeUnit.SECONDS));
		assertEquals("<aura:component/>", entry(jar, "aura/ui/button/button.cmp"));
	}

	@Test
	public void aWriteToAJarThatCannotBeOpenedReleasesItsLock() throws Exception {
		IFileStore cmp = store("/aura/ui/button/button.cmp");
		// The jar's bytes are saved, replaced by text that is not a zip, and restored once opening
		// a write has failed.
		byte[] good = Files.readAllBytes(jar.toPath());
		Files.write(jar.toPath(), "not a jar".getBytes(StandardCharsets.UTF_8));
		assertThrows(RuntimeException.class, () -> cmp.openOutputStream(EFS.NONE, null));
		Files.write(jar.toPath(), good);
		// The read runs on another thread and is bounded by a ten-second get, so a lock still held
		// after the failed write shows up as a timeout instead of a hang.
		CompletableFuture<String> reader = CompletableFuture.supplyAsync(() -> {
			try {
				return read(cmp.openInputStream(EFS.NONE, null));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(CMP, reader.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void mkdirCreatesTheFolderInsideTheJar() throws Exception {
		IFileStore dir = store("/aura/ui/icon");
		assertTrue(!dir.fetchInfo().exists());
		// Creates a directory entry with a trailing slash inside the jar, and a fresh store for
		// the path then reports a directory.
		dir.mkdir(EFS.NONE, null);
		try (ZipFile zip = new ZipFile(jar)) {
			assertNotNull(zip.getEntry("aura/ui/icon/"));
		}
		assertTrue(store("/aura/ui/icon").fetchInfo().isDirectory());
	}

	@Test
	public void toLocalFileOfAnEntryIsThatEntry() throws Exception {
		// With EFS.CACHE the local file keeps the entry's name and holds its bytes.
		File local = store("/aura/ui/button/buttonController.js").toLocalFile(EFS.CACHE, null);
		assertEquals("buttonController.js", local.getName());
		assertEquals(JS, new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void treeBuiltAgainIsRefilled() throws Exception {
		NIOFileSystem fs = (NIOFileSystem) EFS.getFileSystem("nio");
		Store top = (Store) fs.getStore(root);
		NIOFileTree tree = (NIOFileTree) fs.fetchFileTree(top, null);
		// Builds the tree a second time from a zip file system opened on the jar behind root.
		try (FileSystem zip = FileSystems.newFileSystem(fs.getURI(root), Collections.emptyMap())) {
			tree.build(zip, zip.getPath("/"), null);
		}
		// Exactly one child at each level, so building again must not add duplicates of nodes
		// already filled.
		assertArrayEquals(new String[] { "aura" }, top.childNames(EFS.NONE, null));
		assertArrayEquals(new String[] { "button" }, tree.getTreeRoot().getChild("aura").getChild("ui").childNames(EFS.NONE, null));
	}
}
