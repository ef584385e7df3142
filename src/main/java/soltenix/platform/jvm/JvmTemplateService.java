/*
 * Template service of a JVM platform: holds the platform identity and its two root directories.
 */
package soltenix.platform.jvm;

import soltenix.core.service.PlatformTemplateService;

import java.nio.file.Path;

/**
 * Plain value holder: the constructor stores the four values without null checks and each getter
 * returns its value unchanged; the class is not final, so a subclass may override the getters.
 */
public class JvmTemplateService implements PlatformTemplateService {
    private final String platformId;
    private final String displayName;
    private final Path templatesRoot;
    private final Path applicationsRoot;

    public JvmTemplateService(String platformId, String displayName, Path templatesRoot, Path applicationsRoot) {
        this.platformId = platformId;
        this.displayName = displayName;
        this.templatesRoot = templatesRoot;
        this.applicationsRoot = applicationsRoot;
    }

    @Override
    public String getPlatformId() { return platformId; }

    @Override
    public String getDisplayName() { return displayName; }

    @Override
    public Path getTemplatesRoot() { return templatesRoot; }

    @Override
    public Path getApplicationsRoot() { return applicationsRoot; }
}
