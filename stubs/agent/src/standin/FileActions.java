// STAND-IN: not part of the product. The file-manager actions the server's FileServiceImpl sends over
// cometd, carried out inside the one folder the stand-in agent is given.
package standin;

import com.allarel.files.FileBean;
import com.allarel.web.common.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Replies (the value passed back through AgentCallService.returned), as FileServiceImpl reads them:
 * getRoots and getFolders a List of FileBean, listFiles a Response whose value is the List of FileBean,
 * rename / move / deleteFile / mkdir a Response, checkFiles a String[] of the names that exist.
 * A path outside the folder is refused (unsuccessful Response, or null for the list calls).
 */
public class FileActions {
	private final File _root;

	public FileActions(File root) throws IOException {
		_root = root.getCanonicalFile();
	}

	public File getRoot() {
		return _root;
	}

	/** The file for a path from the server, or null when it lies outside the folder. */
	public File resolve(String path) throws IOException {
		if (path == null || path.trim().isEmpty()) {
			return null;
		}
		File f = new File(path);
		if (!f.isAbsolute()) {
			f = new File(_root, path);
		}
		f = f.getCanonicalFile();
		if (f.equals(_root) || f.getPath().startsWith(_root.getPath() + File.separator)) {
			return f;
		}
		return null;
	}

	public Object handle(String action, Map<String, Object> msg) throws IOException {
		if ("getRoots".equals(action)) {
			ArrayList<FileBean> roots = new ArrayList<FileBean>();
			roots.add(bean(_root));
			return roots;
		} else if ("getFolders".equals(action)) {
			File dir = "true".equals(str(msg, "root")) && str(msg, "path") == null ? _root : resolve(str(msg, "path"));
			return dir == null || !dir.isDirectory() ? null : list(dir, true);
		} else if ("listFiles".equals(action)) {
			File dir = resolve(str(msg, "path"));
			if (dir == null || !dir.isDirectory()) {
				return fail("Not a folder of this agent: " + str(msg, "path"));
			}
			Response rs = ok(null);
			rs.setValue(list(dir, false));
			return rs;
		} else if ("rename".equals(action)) {
			File src = resolve(str(msg, "src"));
			String dest = str(msg, "dest");
			File to = dest == null ? null : dest.contains("/") ? resolve(dest) : src == null ? null : resolve(new File(src.getParentFile(), dest).getPath());
			if (src == null || !src.exists() || to == null) {
				return fail("Can't rename " + str(msg, "src") + " to " + dest);
			}
			if (to.exists()) {
				return fail(to.getPath() + " exists");
			}
			return src.renameTo(to) ? ok(to.getPath()) : fail("Can't rename " + src.getPath());
		} else if ("move".equals(action)) {
			File src = resolve(str(msg, "src"));
			File dir = resolve(str(msg, "dir"));
			if (src == null || !src.exists() || dir == null || !dir.isDirectory()) {
				return fail("Can't move " + str(msg, "src") + " to " + str(msg, "dir"));
			}
			File to = new File(dir, src.getName());
			if (to.exists()) {
				return fail(to.getPath() + " exists");
			}
			Files.move(src.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
			return ok(to.getPath());
		} else if ("deleteFile".equals(action)) {
			File f = resolve(str(msg, "path"));
			if (f == null || f.equals(_root) || !f.exists()) {
				return fail("Can't delete " + str(msg, "path"));
			}
			return delete(f) ? ok(f.getPath()) : fail("Can't delete " + f.getPath());
		} else if ("mkdir".equals(action)) {
			File f = resolve(str(msg, "path"));
			if (f == null || f.exists()) {
				return fail("Can't create folder " + str(msg, "path"));
			}
			return f.mkdirs() ? ok(f.getPath()) : fail("Can't create folder " + f.getPath());
		} else if ("checkFiles".equals(action)) {
			File dir = resolve(str(msg, "dir"));
			List<String> existing = new ArrayList<String>();
			String files = str(msg, "files");
			if (dir != null && files != null) {
				for (String name : files.split(",")) {
					if (name.length() > 0 && new File(dir, name).exists()) {
						existing.add(name);
					}
				}
			}
			return existing.toArray(new String[existing.size()]);
		}
		return null;
	}

	private ArrayList<FileBean> list(File dir, boolean foldersOnly) {
		File[] files = dir.listFiles();
		ArrayList<FileBean> beans = new ArrayList<FileBean>();
		if (files == null) {
			return beans;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File f : files) {
			if (!foldersOnly || f.isDirectory()) {
				beans.add(bean(f));
			}
		}
		return beans;
	}

	static FileBean bean(File f) {
		FileBean b = new FileBean();
		b.setName(f.getName());
		b.setPath(f.getPath());
		b.setDirectory(f.isDirectory());
		if (f.isDirectory()) {
			File[] sub = f.listFiles();
			boolean children = false;
			if (sub != null) {
				for (File s : sub) {
					children |= s.isDirectory();
				}
			}
			b.setChildren(children);
		} else {
			b.setSize(f.length());
		}
		b.setLastModified(new Date(f.lastModified()));
		return b;
	}

	private static boolean delete(File f) {
		File[] sub = f.isDirectory() ? f.listFiles() : null;
		if (sub != null) {
			for (File s : sub) {
				if (!delete(s)) {
					return false;
				}
			}
		}
		return f.delete();
	}

	static Response ok(String message) {
		Response rs = new Response();
		rs.setSuccessful(true);
		rs.setMessage(message);
		return rs;
	}

	static Response fail(String message) {
		Response rs = new Response();
		rs.setSuccessful(false);
		rs.setMessage(message);
		return rs;
	}

	static String str(Map<String, Object> msg, String key) {
		Object v = msg.get(key);
		return v == null ? null : String.valueOf(v);
	}
}
