/*
 * Stand-in for the vivo Push SDK (vendor download only, not served by any registry): only the
 * members EmoNote and the SDK fragments under src/main/java/com/vivo/push call, doing what the
 * device service would.
 */
package com.vivo.push;

public class PushConfig {
  private final boolean agreePrivacyStatement;

  private PushConfig(boolean agreePrivacyStatement) {
    this.agreePrivacyStatement = agreePrivacyStatement;
  }

  public boolean isAgreePrivacyStatement() {
    return agreePrivacyStatement;
  }

  public static class Builder {
    private boolean agree;

    public Builder agreePrivacyStatement(boolean agree) {
      this.agree = agree;
      return this;
    }

    public PushConfig build() {
      return new PushConfig(agree);
    }
  }
}
