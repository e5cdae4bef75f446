/*
 * Answers licensing calls without any network access. Both methods log at debug level and return a
 * fixed result: null for subscriptions and false for license generation.
 */
package io.toro.marketplace.core.licensing;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineLicensingApi implements LicensingApi {

  protected final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  public List<UserSubscriptions> getAvailableSubscriptions(SubscriptionParams params) {
    logger.debug("(offline) No available subscriptions found for current user");
    return null;
  }

  @Override
  public boolean generateLicense(LicenseRequest licenseRequest) {
    logger.debug("(offline) Unable to generate license while offline");
    return false;
  }

}
