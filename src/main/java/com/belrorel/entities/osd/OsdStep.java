/*
 * Describes one step as a code, a repeat count, a delay in milliseconds and two optional expected
 * values, expectPage and expectRow. It implements Serializable and has plain accessors with no
 * range checks.
 */
package com.belrorel.entities.osd;

import java.io.Serializable;

public class OsdStep implements Serializable {

    /**
     * A fixed serialVersionUID keeps instances that were already serialized readable after
     * recompiling, as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String code;
    private int repeat;
    private int delayMs;

    private String expectPage;
    private String expectRow;

    /**
     * Only this constructor sets the defaults of repeat 1 and delayMs 300. Any field a caller
     * never sets keeps these values.
     */
    public OsdStep() {
        this.repeat = 1;
        this.delayMs = 300;
    }

    /**
     * expectPage and expectRow stay null here. repeat and delayMs are stored exactly as given,
     * including zero or negative values.
     */
    public OsdStep(String code, int repeat, int delayMs) {
        this.code = code;
        this.repeat = repeat;
        this.delayMs = delayMs;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getDelayMs() {
        return delayMs;
    }

    public void setDelayMs(int delayMs) {
        this.delayMs = delayMs;
    }

    public String getExpectPage() {
        return expectPage;
    }

    public void setExpectPage(String expectPage) {
        this.expectPage = expectPage;
    }

    public String getExpectRow() {
        return expectRow;
    }

    public void setExpectRow(String expectRow) {
        this.expectRow = expectRow;
    }
}
