package com.lanmetia.nq.compilation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Edition marker: the class belongs to the Iot edition of the library.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Iot {
}
