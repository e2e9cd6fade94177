package org.bellalia.common.tools.android;

/**
 * What a finished shell command wrote to its standard output and standard error.
 */
public class ProcessOutput {
    public String stdout;
    public String stderr;

    public ProcessOutput(String stdout, String stderr) {
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }
}
