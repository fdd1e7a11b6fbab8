/*
 * Ways a share site can be authorized.
 */
package com.ralrevio.support.share;

public enum ShareSiteAuthType {

    OAUTH,

    USERNAME_PASSWORD,      // simple authentication

    USERNAME_PASSWORD_ACCESSTOKEN,

    TWITTER,

    GOOGLEFIT

}
