package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import thunderheadeng.gui.Application;
import thunderheadeng.io.FilenameManager;

/**
 * A simple, constant model avatar stored as a file, identified by its path relative to the base resource
 * directory.</p>
 * 
 */
public class ResourceAvatar implements IAvatar, Serializable {

    public static File getAvatarDir() {
        // Relative avatar paths are resolved against this directory under the install directory.
        return new File(Application.getApp().getInstallDir(), "lib/models/");
    }

    static final long serialVersionUID = 1L;

    /** Used if there is no preview image found. */
    public static Image EMPTY_PREVIEW_IMAGE = new BufferedImage(100, 200, BufferedImage.TYPE_INT_ARGB);

    public final String path;
    /**
     * Both caches are transient and rebuilt lazily after deserialization.
     */
    private transient String cachedName;
    private transient File d_canonicalFile;

    private static Map<String, Image> PREVIEW_CACHE = new Hashtable();

    private static String[] AVATAR_EXTENSIONS = new String[] {
            ".bea", // BEA format
    };

    public ResourceAvatar(String filepath) {
        // avoid having these equal avatars " /foo.obj" and "foo.obj"
        String trimmed = filepath.replace('\\', '/');
        while (trimmed.startsWith("/")) {
            // resource paths should be relative for use with ResourceAvatar
            trimmed = trimmed.substring(1, trimmed.length());
        }
        path = trimmed;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the canonical file rather than the path string, so "a/../b/x.bea" equals
        // "b/x.bea".
        return o == this
                || (o instanceof ResourceAvatar
                && ((ResourceAvatar) o).getCanonicalFile().equals(this.getCanonicalFile()));
    }

    @Override
    public int hashCode() {
        // Depends only on the canonical file, which keeps it consistent with equals.
        return 0xE342AB ^ getCanonicalFile().hashCode();
    }

    /** Ensure we always deal with the canonical path, so two equivalent, different strings won't be confused. */
    private synchronized File getCanonicalFile() {
        if (d_canonicalFile == null) {
            File canon = new File(getAvatarDir(), path);
            try {
                // If canonicalization fails, the joined but non-canonical file is cached and used
                // for equality from then on.
                canon = canon.getCanonicalFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            d_canonicalFile = canon;
        }
        return d_canonicalFile;
    }

    /** Returns the avatar name. The name is generated from the filename without extension and cached. */
    @Override
    public synchronized String getName() {
        if (cachedName == null) {
            cachedName = FilenameManager.splitFilename(new File(path).getName())[0];
        }
        return cachedName;
    }

    @Override
    public void setName(String n) {
    }

    @Override
    public Image getPreviewImage() {
        return get3dModelPreviewImage(path);
    }

    @Override
    public String toString() {
        return String.format("ResourceAvatar: %s", path);
    }

    private static Image get3dModelPreviewImage(String modelPath) {
        // Keyed by the relative path string, not the canonical file. A failed or undecodable read
        // caches EMPTY_PREVIEW_IMAGE, so each path is read at most once.
        if (!PREVIEW_CACHE.containsKey(modelPath)) {
            try {
                BufferedImage preview = ImageIO.read(getPreviewFile(new File(getAvatarDir(), modelPath)));
                PREVIEW_CACHE.put(modelPath, (preview != null) ? preview : EMPTY_PREVIEW_IMAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
                PREVIEW_CACHE.put(modelPath, EMPTY_PREVIEW_IMAGE);
            }
        }
        return PREVIEW_CACHE.get(modelPath);
    }

    /** Uses a common convention to guess the file name for a given image's preview. */
    private static File getPreviewFile(File modelFile) {
        // Every model in the same directory shares that directory's preview.png.
        return new File(modelFile.getParentFile(), "preview.png");
    }

    /** Returns the main model file for a given model directory. The directory is presumed to be the parent directory
     * of the file. */
    private static ResourceAvatar getValidAvatar(File directory) {
        // Expects a model named after its folder, e.g. Adult/Adult.bea.
        String avatarFilePrefix = new File(directory, directory.getName()).getAbsolutePath();
        File resourceDirectory = ResourceAvatar.getAvatarDir();

        // a little code to try all the possible file extensions
        for (String ext : AVATAR_EXTENSIONS) {
            File file = new File(avatarFilePrefix + ext);
            if (file.exists()) {
                String relPath = FilenameManager.getRelativeFilename(resourceDirectory, file, false, true);
                // A model file with no preview.png beside it is skipped.
                if (getPreviewFile(file).exists()) // if we got something, make sure it has a file that can be referenced
                {
                    return new ResourceAvatar(relPath);
                }
            }
        }
        // null when no listed extension yields a model with a preview.
        return null;
    }

    /** Checks the directory name from the given parent directory that contains only one main 3D model file.
     * 
     * @return All model files with the same filename as their directory. */
    public static Collection<ResourceAvatar> getValidAvatars(File dir) {
        try {
            List<File> directories = new ArrayList();
            File[] files = dir.listFiles();
            // listFiles gives null when dir is not a readable directory; the result is then empty.
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        directories.add(file);
                    }
                }
            }
            Collection<ResourceAvatar> avatars = new ArrayList();
            for (File directory : directories) {
                ResourceAvatar avatar = getValidAvatar(directory);
                if (avatar != null) {
                    avatars.add(avatar);
                }
            }
            return avatars;
        } catch (Exception ex) {
            // Any failure while scanning yields an empty collection instead of propagating.
            ex.printStackTrace();
            return Collections.emptyList();
        }
    }
}
