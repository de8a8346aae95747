package app.qrcreate.ui;

import android.os.Bundle;

import parser.ResultParser;
import result.RawResult;

public final class ResultBundles {
    /**
     * @return the generator's fields, the parsed result and the generator index
     */
    public static Object[] unpack(RawResult raw) {
        return new Object[]{new Bundle(), raw != null ? ResultParser.parseResult(raw) : null, 0};
    }
}
