package com.eclipsesource.v8;

import org.mozilla.javascript.RhinoException;

/**
 * Stand-in for J2V8's script exception, handing the work to Rhino: a JS error (or a termination)
 * raised while a script or function runs, with the script position and JS stack in its message.
 */
public class V8ScriptExecutionException extends RuntimeException {
    V8ScriptExecutionException(String message) {
        super(message);
    }

    V8ScriptExecutionException(RhinoException e) {
        super(e.details() + " (" + e.sourceName() + ":" + e.lineNumber() + ")\n" + e.getScriptStackTrace(), e);
    }
}
