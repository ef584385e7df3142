/*
 * Service interface through which the host finds a JVM platform runtime with ServiceLoader.
 */
package soltenix.platform.jvm;

import soltenix.core.service.PlatformTemplateService;

import java.util.Map;

public interface JvmPlatformRuntimeProvider {
    String getPlatformId();

    String getDisplayName();

    PlatformTemplateService createTemplateService();

    Map<String, Object> platformVariables();
}
