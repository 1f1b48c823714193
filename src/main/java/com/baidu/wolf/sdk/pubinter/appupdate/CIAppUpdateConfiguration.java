package com.baidu.wolf.sdk.pubinter.appupdate;

/**
 * A configuration built by CIBuilder and handed to CIAppUpdateCenter.init.
 */
public interface CIAppUpdateConfiguration {
}
