/*
 * The host's view of where a platform keeps its templates and applications.
 */
package soltenix.core.service;

import java.nio.file.Path;

public interface PlatformTemplateService {
    String getPlatformId();

    String getDisplayName();

    Path getTemplatesRoot();

    Path getApplicationsRoot();
}
