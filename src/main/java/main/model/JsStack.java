package main.model;

import lombok.Data;
import lombok.ToString;

/**
 * A JavaScript error as the game reports it: {"message": ..., "stack": ...}.
 */
@Data
@ToString
public class JsStack {
    /**
     * 异常信息
     */
    private String message;
    /**
     * 异常堆栈, one frame per line
     */
    private String stack;
}
