/*
 * Adds identifying request headers to WebView page loads whose host is pinq.site or one of its
 * subdomains, and passes every other URL through unchanged. Both loadUrl overloads gate on
 * isPinqUrl, then build the header set from the package version name, the OS release and the
 * primary ABI.
 */
package top.evrarel.app;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import com.getcapacitor.CapacitorWebView;

import java.util.LinkedHashMap;
import java.util.Map;

public class PinqWebView extends CapacitorWebView {

  public PinqWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void loadUrl(String url) {
    // The one-argument form has no caller headers, so the app headers are sent alone.
    if (isPinqUrl(url)) {
      super.loadUrl(url, requestHeaders());
      return;
    }

    super.loadUrl(url);
  }

  @Override
  public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    if (!isPinqUrl(url)) {
      super.loadUrl(url, additionalHttpHeaders);
      return;
    }

    // Caller headers are copied first and the app headers are applied over them, so an app header
    // wins on a name clash; a null caller map counts as empty.
    Map<String, String> headers = new LinkedHashMap<>();
    if (additionalHttpHeaders != null) {
      headers.putAll(additionalHttpHeaders);
    }
    for (Map.Entry<String, String> header : requestHeaders().entrySet()) {
      setHeader(headers, header.getKey(), header.getValue());
    }

    super.loadUrl(url, headers);
  }

  private Map<String, String> requestHeaders() {
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("X-Pinq-Version", appVersion());
    headers.put("X-Pinq-Platform", "android");
    headers.put("X-Pinq-OS", "android");
    headers.put("X-Pinq-OS-Version", String.valueOf(Build.VERSION.RELEASE));
    headers.put("X-Pinq-Arch", architecture());
    return headers;
  }

  private String appVersion() {
    try {
      String version = getContext()
        .getPackageManager()
        .getPackageInfo(getContext().getPackageName(), 0)
        .versionName;
      return version == null || version.isBlank() ? "unknown" : version;
    } catch (Exception error) {
      return "unknown";
    }
  }

  private static String architecture() {
    // Only the first, most preferred ABI is reported; names without a mapping, such as "x86", pass
    // through unchanged.
    if (Build.SUPPORTED_ABIS.length == 0) return "unknown";
    String abi = Build.SUPPORTED_ABIS[0];
    if ("arm64-v8a".equals(abi)) return "arm64";
    if ("x86_64".equals(abi)) return "x64";
    if ("armeabi-v7a".equals(abi)) return "arm";
    return abi;
  }

  private static boolean isPinqUrl(String rawUrl) {
    if (rawUrl == null) return false;
    try {
      String host = Uri.parse(rawUrl).getHost();
      if (host == null) return false;
      String normalized = host.toLowerCase();
      return normalized.equals("pinq.site") || normalized.endsWith(".pinq.site");
    } catch (Exception error) {
      return false;
    }
  }

  // Replaces any existing header with the same name, ignoring case.
  private static void setHeader(Map<String, String> headers, String name, String value) {
    // The removed key may differ in case, e.g. a caller's "x-pinq-os"; the new entry then goes to
    // the end of the ordered map.
    String existingKey = null;
    for (String key : headers.keySet()) {
      if (key.equalsIgnoreCase(name)) {
        existingKey = key;
        break;
      }
    }
    if (existingKey != null) {
      headers.remove(existingKey);
    }
    headers.put(name, value);
  }
}
