package parser;

import com.google.zxing.client.result.AddressBookParsedResult;

import parsed.ContactResult;
import parsed.ParsedResult;
import result.RawResult;

/**
 * Hands a code's text on to ZXing's content parser. The keys name the fields of the bundles that
 * the create screens pass around.
 */
public final class ResultParser {
    public static final String TYPE = "TYPE";
    public static final String NAME = "NAME";
    public static final String PHONES = "PHONES";
    public static final String EMAIL = "EMAIL";
    public static final String ADDRESSES = "ADDRESSES";
    public static final String ORGANIZATION = "ORGANIZATION";
    public static final String URLS = "URLS";
    public static final String NOTE = "NOTE";

    public static ParsedResult parseResult(RawResult raw) {
        // ZXing's parser takes a Result, so the stored RawResult is converted first.
        com.google.zxing.client.result.ParsedResult parsed = com.google.zxing.client.result.ResultParser.parseResult(raw.toResult());
        // Only address-book content gets its own wrapper; every other type stays generic.
        if (parsed instanceof AddressBookParsedResult) {
            return new ContactResult((AddressBookParsedResult) parsed);
        }
        return new ParsedResult(parsed);
    }
}
