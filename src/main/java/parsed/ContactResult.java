/*
 * Wraps a ZXing address-book result, which ResultParser picks for contact codes, and reads each
 * contact field from it through a cast.
 */
package parsed;

import com.google.zxing.client.result.AddressBookParsedResult;

public class ContactResult extends ParsedResult {

    public ContactResult(AddressBookParsedResult parsed) {
        super(parsed);
    }

    private AddressBookParsedResult contact() {
        return (AddressBookParsedResult) parsed;
    }

    public String[] getNames() {
        return contact().getNames();
    }

    public String[] getPhones() {
        return contact().getPhoneNumbers();
    }

    public String getEmail() {
        String[] emails = contact().getEmails();
        // Only the first address is returned, or null when there is none.
        return emails != null && emails.length > 0 ? emails[0] : null;
    }

    public String[] getAddresses() {
        return contact().getAddresses();
    }

    public String[] getOrganization() {
        // The single organisation string goes into a one-element array, or null when absent, to
        // match the other array getters.
        return contact().getOrg() != null ? new String[]{contact().getOrg()} : null;
    }

    public String[] getURLs() {
        return contact().getURLs();
    }

    public String getNote() {
        return contact().getNote();
    }
}
