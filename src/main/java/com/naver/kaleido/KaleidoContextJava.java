package com.naver.kaleido;

import java.io.File;

/**
 * The context of the SDK on the JVM, given to {@link KaleidoManager#init}.
 * <p>
 * The configuration JSON is named by the system property or environment variable
 * {@code kaleido_conf}, as a URL or a class-path resource.
 */
public class KaleidoContextJava extends JavaContextImpl {

    /**
     * Null means JavaContextImpl's working directory is used instead.
     */
    private final File databaseDirectory;

    /**
     * @param initializedClass the application's class that initializes the SDK
     */
    public KaleidoContextJava(Class<?> initializedClass) {
        // The same as passing a null directory, which means the working directory.
        this(initializedClass, null);
    }

    /**
     * @param initializedClass  the application's class that initializes the SDK
     * @param databaseDirectory the directory of the local databases; null for the working directory
     */
    public KaleidoContextJava(Class<?> initializedClass, File databaseDirectory) {
        super(initializedClass);
        this.databaseDirectory = databaseDirectory;
    }

    @Override
    protected File getDatabaseDirectory() {
        // With null, user.dir is read on each call, so it follows later changes to user.dir.
        return databaseDirectory != null ? databaseDirectory : super.getDatabaseDirectory();
    }
}
