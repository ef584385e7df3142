/*
 * Supplies the macOS entry of the JVM platform runtime: a fixed id and display name, a template
 * service rooted under the user's home directory, and a small map of runtime variables.
 */
package soltenix.platform.macos;

import soltenix.core.service.PlatformTemplateService;
import soltenix.platform.jvm.JvmPlatformRuntimeProvider;
import soltenix.platform.jvm.JvmTemplateService;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MacosRuntimeProvider implements JvmPlatformRuntimeProvider
{
    @Override
    public String getPlatformId()
    {
        return "macos";
    }

    @Override
    public String getDisplayName()
    {
        return "macOS runtime";
    }

    @Override
    public PlatformTemplateService createTemplateService()
    {
        Path home = Path.of(System.getProperty("user.home"));
        // Templates and applications sit under SolteNix/Templates and SolteNix/Applications in the
        // home directory; user.home is read on every call, not cached.
        return new JvmTemplateService(getPlatformId(), getDisplayName(), home.resolve("SolteNix/Templates"), home.resolve("SolteNix/Applications"));
    }

    @Override
    public Map<String, Object> platformVariables()
    {
        // LinkedHashMap keeps insertion order, and a missing os.name or os.arch becomes an empty
        // string rather than null.
        Map<String, Object> variables = new LinkedHashMap<>();
        variables.put("runtime.platform", getPlatformId());
        variables.put("runtime.osName", System.getProperty("os.name", ""));
        variables.put("runtime.osArch", System.getProperty("os.arch", ""));
        return variables;
    }
}
