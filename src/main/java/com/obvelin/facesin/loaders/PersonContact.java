/*
 * Serializable holder for one email address and one phone number as strings.
 */
package com.obvelin.facesin.loaders;

import java.io.Serializable;

public class PersonContact implements Serializable {

    private static final long serialVersionUID = -1438787262896852249L;
    public String email;
    public String phone;

}
