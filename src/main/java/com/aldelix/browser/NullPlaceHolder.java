package com.aldelix.browser;

import java.io.Serializable;

/**
 * Place-holder class for null instances.
 */
class NullPlaceHolder implements Serializable {
}
