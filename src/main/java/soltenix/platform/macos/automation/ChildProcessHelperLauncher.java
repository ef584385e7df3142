/*
 * Starts the automation helper as a child process, building its argument list from a launch
 * request and resolving an app bundle directory to the executable inside it. launch returns as
 * soon as the process has started; waiting for readiness is left to the caller.
 */
package soltenix.platform.macos.automation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ChildProcessHelperLauncher implements MacosHelperLauncher
{
    static final String EXECUTABLE_NAME = "SolteNixAutomation";

    @Override
    public void launch(LaunchRequest request) throws Exception
    {
        ProcessBuilder builder = new ProcessBuilder(command(request));
        // Helper stdout is discarded while stderr goes to this JVM's stderr, so no unread pipe can
        // fill and stall the helper, and its diagnostics stay visible.
        builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        // Closing stdin at once gives the helper end-of-file on its input; the Process object is
        // then dropped.
        process.getOutputStream().close();
    }

    static List<String> command(LaunchRequest request)
    {
        List<String> command = new ArrayList<>();
        command.add(executable(request.helperPath()).toString());
        command.add("--socket");
        command.add(request.socketPath().toString());
        command.add("--parent-pid");
        command.add(Long.toString(request.parentPid()));
        // The start-time flag pair is added only when the request holds a start instant, written
        // as epoch milliseconds.
        request.parentStartedAt().ifPresent(startedAt -> {
            command.add("--parent-started-at");
            command.add(Long.toString(startedAt.toEpochMilli()));
        });
        return command;
    }

    /** Resolves the executable inside an .app bundle, or returns the path itself for a plain binary. */
    static Path executable(Path helperPath)
    {
        // For example, the directory /x/Helper.app becomes
        // /x/Helper.app/Contents/MacOS/SolteNixAutomation; a relative path is first made absolute
        // against the working directory.
        Path helper = helperPath.toAbsolutePath().normalize();
        if (Files.isDirectory(helper)) {
            return helper.resolve("Contents").resolve("MacOS").resolve(EXECUTABLE_NAME);
        }
        return helper;
    }
}
