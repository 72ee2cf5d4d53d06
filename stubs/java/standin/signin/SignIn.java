// Stand-in for Google and Facebook sign-in, neither of which can be reached here. It holds one account
// and issues tokens for it. Token format (shared with backend/, which decodes and trusts these tokens):
// "standin." + provider + "." + URL-safe Base64 (no wrap) of {"email","first_name","last_name"} JSON.
package standin.signin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class SignIn {

    private static String email = "asha.verma@example.com";
    private static String firstName = "Asha";
    private static String lastName = "Verma";

    private SignIn() {
    }

    // A test's own call; a null email means no account, as when the user cancels sign-in.
    public static synchronized void setAccount(String email, String firstName, String lastName) {
        SignIn.email = email;
        SignIn.firstName = firstName;
        SignIn.lastName = lastName;
    }

    // provider is "google" or "facebook"; null when there is no account.
    public static synchronized String getToken(String provider) {
        if (email == null) return null;
        try {
            JSONObject account = new JSONObject();
            account.put("email", email);
            account.put("first_name", firstName == null ? "" : firstName);
            account.put("last_name", lastName == null ? "" : lastName);
            return "standin." + provider + "." + Base64.getUrlEncoder()
                    .encodeToString(account.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }
}
