package com.taltanex.app;

/**
 * Credential kinds in button order, each with the Chinese label used on its selector button and
 * result heading.
 */
enum CredentialType {
    ID_CARD("身份证"),
    BANK_CARD("银行卡"),
    BUSINESS_CARD("名片"),
    DRIVER_LICENSE("驾驶证"),
    VEHICLE_LICENSE("行驶证");

    final String label;

    CredentialType(String label) {
        this.label = label;
    }
}
