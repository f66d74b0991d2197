/*
 * Reports the compliance scope name: null until compliance has been initialized, then "compliance"
 * when the internal compliance module is enabled, and "compliance_basic" otherwise.
 */
package compliance;

import app.compliance.ComplianceInitializer;
import compliance.identity.ComplianceProvider;

import org.jetbrains.annotations.Nullable;

public final class ComplianceNameProvider implements ComplianceProvider {
  @Override
  public @Nullable String getComplianceName() {
    if (!ComplianceInitializer.Companion.getComplianceInitialized()) return null;
    if (TapComplianceInternal.INSTANCE.getEnabled()) {
      return "compliance";
    }
    return "compliance_basic";
  }
}
