/*
 * Sends reports to Sentry and turns a JavaScript error into a Sentry event, where the JsStack
 * gives a message and a newline-separated stack text. captureJavaScriptError first tries
 * parseSentryEvent, which gets its frames from parseSentryStackFrame calling parseLine on each
 * line. If that throws, it falls back to simpleSentryEvent, which keeps the raw stack text in a
 * RuntimeException. Both kinds of event leave through captureEvent.
 */
package main.utils;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.model.JsStack;

/**
 * sentry自定义上报
 */
public class SentryUtils {

    /**
     * Markers that parseLine looks for when it splits a stack line into method, path, line and
     * column.
     */
    public static final String AT = "at ";
    public static final String ANONYMOUS = "<anonymous>";
    public static final String NEW_LINE = "\n";
    public static final String PATH_SEPARATOR = "/";
    public static final String COLON = ":";
    public static final String BRACKET_LEFT = "(";
    public static final String BRACKET_RIGHT = ")";
    public static final String JAVASCRIPT = "JavaScript";
    /**
     * Keys of the per-frame vars map that parseLine fills.
     */
    public static final String METHOD = "method";
    public static final String COL_NO = "colNo";
    public static final String LINE_NO = "lineNo";

    /**
     * 初始化 Sentry
     * @param context 上下文
     */
    public static void initSentry(Context context) {
        SentryAndroid.init(context);
    }

    /**
     * 捕获事件上报
     * @param event event
     */
    public static void captureEvent(SentryEvent event) {
        Sentry.captureEvent(event);
    }

    /**
     * 捕获异常上报
     * @param e e
     */
    public static void captureException(Throwable e) {
        Sentry.captureException(e);
    }

    /**
     * 捕获消息上报
     * @param message message
     */
    public static void captureMessage(String message) {
        Sentry.captureMessage(message);
    }

    /**
     * 捕获 Javascript 异常上报
     * @param stack js异常
     */
    public static void captureJavaScriptError(JsStack stack) {
        SentryEvent event;
        try {
            // parseSentryEvent can throw, for example NumberFormatException from parseLine when
            // the text after the last colon inside the brackets is not a number, as with
            // "(native:code)". The fallback still reports the message and the raw stack.
            event = parseSentryEvent(stack);
        } catch (Exception e) {
            // 当出现解析错误时直接上报异常信息
            event = simpleSentryEvent(stack);
        }

        // capture event
        captureEvent(event);
    }

    /**
     * 解析js异常堆栈
     * @param stack JsStack
     * @return SentryEvent
     */
    public static SentryEvent parseSentryEvent(JsStack stack) {
        // message
        Message message = new Message();
        message.setMessage(stack.getMessage());

        // stacktrace
        SentryStackTrace stackTrace = new SentryStackTrace();
        List<SentryStackFrame> frames = parseSentryStackFrame(stack);
        stackTrace.setFrames(frames);

        // exception
        SentryException exception = new SentryException();
        // A single exception entry carries the whole parsed stack trace, tagged with the reporting
        // thread's id and the type JavaScript.
        List<SentryException> exceptions = new ArrayList<>();
        exceptions.add(exception);
        exception.setValue(stack.getMessage());
        exception.setType(JAVASCRIPT);
        exception.setThreadId(Thread.currentThread().getId());
        exception.setStacktrace(stackTrace);

        // event
        SentryEvent event = new SentryEvent();
        event.setMessage(message);
        event.setLevel(SentryLevel.ERROR);
        event.setDist("taiwan");
        // As in simpleSentryEvent, the logger gets the error message and the transaction gets the
        // full stack text.
        event.setLogger(stack.getMessage());
        event.setTransaction(stack.getStack());
        event.setExceptions(exceptions);
        return event;
    }

    /**
     * 简单上报js异常
     * @param stack JsStack
     * @return SentryEvent
     */
    public static SentryEvent simpleSentryEvent(JsStack stack) {
        // message
        Message message = new Message();
        message.setMessage(stack.getMessage());

        // event
        SentryEvent event = new SentryEvent();
        event.setMessage(message);
        event.setLevel(SentryLevel.ERROR);
        event.setDist("taiwan");
        event.setLogger(stack.getMessage());
        event.setTransaction(stack.getStack());
        // With no parsed frames, the stack text becomes the message of a RuntimeException built
        // here, so the Java stack recorded is that of this call, not the script's.
        event.setThrowable(new RuntimeException(stack.getStack()));
        return event;
    }

    /**
     * 解析js异常堆栈行
     * @param stack JsStack
     * @return List<SentryStackFrame>
     */
    public static List<SentryStackFrame> parseSentryStackFrame(JsStack stack) {
        List<SentryStackFrame> frames = new ArrayList<>();
        // Lines without "at " yield no frame. An empty stack splits into one empty line and gives
        // an empty frame list. The script lists the innermost call first; Sentry wants the
        // outermost first, so each frame goes in front of those already read.
        String[] lines = stack.getStack().split(NEW_LINE);
        for (String line : lines) {
            // Trimming also removes a trailing carriage return that splitting on "\n" leaves on
            // CRLF text.
            line = line.trim();
            SentryStackFrame frame = parseLine(line);
            if (frame != null) {
                frames.add(0, frame);
            }
        }
        return frames;
    }

    /**
     * 解析js异常堆栈
     * @param line string
     * @return SentryStackFrame
     */
    public static SentryStackFrame parseLine(String line) {
        SentryStackFrame frame = new SentryStackFrame();
        // 只解析 at xxxxx 类型的消息
        int atIndex = line.indexOf(AT);
        // The first "at " anywhere in the line counts, so it need not start the line. Text before
        // it is dropped from contextLine.
        if (atIndex < 0) {
            return null;
        }

        // 去掉 at
        String contextLine = line.substring(atIndex + 3);
        // 案例1: wrapCallback (http://host.example/egret_loader/build/egret_loader.js:946:19)
        // 案例2: /game/MainUI@582:2
        int openBracketIndex = contextLine.indexOf(BRACKET_LEFT);

        // Defaults for a line with no bracketed location: file <anonymous>, an empty path, and no
        // line or column.
        String method = null;
        String absPath = "";
        String fileName = ANONYMOUS;
        Integer colno = null;
        Integer lineno = null;

        if (openBracketIndex >= 0) {
            method = contextLine.substring(0, openBracketIndex);
            int closeBracketIndex = contextLine.indexOf(BRACKET_RIGHT);
            // Without a closing bracket, absPath stays empty, so no colon or slash is found and
            // the file stays <anonymous>.
            if (closeBracketIndex > 0) {
                absPath = contextLine.substring(openBracketIndex + 1, closeBracketIndex);
            }

            // :946:19
            int columnIndex = absPath.lastIndexOf(COLON);
            if (columnIndex >= 0) {
                // Working from the right, case 1 yields colno 19, then lineno 946, and leaves the
                // bare path. With one colon, as in "a.js:12", only colno is set, to 12. A
                // non-number here throws out of this method.
                colno = Integer.parseInt(absPath.substring(columnIndex + 1));
                absPath = absPath.substring(0, columnIndex);

                int lineIndex = absPath.lastIndexOf(COLON);
                if (lineIndex >= 0) {
                    lineno = Integer.parseInt(absPath.substring(lineIndex + 1));
                    absPath = absPath.substring(0, lineIndex);
                }
            }

            // http://host.example/egret_loader/build/egret_loader.js
            int slashIndex = absPath.lastIndexOf(PATH_SEPARATOR);
            // The file name is the text after the last slash, egret_loader.js in case 1. A path
            // with no slash keeps <anonymous>.
            if (slashIndex >= 0) {
                fileName = absPath.substring(slashIndex + 1);
            }
        } else {
            // Case 2, "at /game/MainUI@582:2", has no bracket: the whole trimmed line, "at "
            // included, becomes the function, and no line or column is parsed.
            method = line;
        }

        // 设置值
        frame.setFilename(fileName);
        frame.setFunction(method);
        frame.setColno(colno);
        frame.setLineno(lineno);
        frame.setAbsPath(absPath);
        frame.setContextLine(contextLine);

        // 其他参数信息
        Map<String, String> vars = new HashMap<>();
        // method is never null here. The method key is left out only when the text is exactly
        // <anonymous>, and colno and lineno go in only when they were parsed.
        if (!ANONYMOUS.equals(method)) {
            vars.put(METHOD, method);
        }
        if (colno != null) {
            vars.put(COL_NO, String.valueOf(colno));
        }
        if (lineno != null) {
            vars.put(LINE_NO, String.valueOf(lineno));
        }

        frame.setVars(vars);
        return frame;
    }
}
