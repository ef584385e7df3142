/*
 * Checks that the first JvmPlatformRuntimeProvider that ServiceLoader yields identifies as
 * "macos". It also checks that its template service puts both roots under SolteNix in the user's
 * home directory, and that its platform variables report the platform and operating system name.
 */
package soltenix.platform.macos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import soltenix.core.service.PlatformTemplateService;
import soltenix.platform.jvm.JvmPlatformRuntimeProvider;

import java.nio.file.Path;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class MacosRuntimeProviderTest {
    @Test
    void serviceLoaderFindsTheMacosProvider() {
        // findFirst takes whichever registered provider the loader yields first, so with more than
        // one provider on the class path the loader's order decides which is checked; with none,
        // orElseThrow fails the test with NoSuchElementException.
        JvmPlatformRuntimeProvider provider = ServiceLoader.load(JvmPlatformRuntimeProvider.class).findFirst().orElseThrow();
        assertEquals("macos", provider.getPlatformId());
        PlatformTemplateService templates = provider.createTemplateService();
        // Expected roots are built from the user.home system property, so the test follows
        // whichever account runs it.
        Path home = Path.of(System.getProperty("user.home"));
        assertEquals(home.resolve("SolteNix/Templates"), templates.getTemplatesRoot());
        assertEquals(home.resolve("SolteNix/Applications"), templates.getApplicationsRoot());
        assertEquals("macos", provider.platformVariables().get("runtime.platform"));
        assertEquals("Mac OS X", provider.platformVariables().get("runtime.osName"));
    }
}
