/*
 * Refers to the Kerberos SPNEGO class only through its fully qualified name and reflection
 * handles, so nothing here links to it directly. One Utility.ClassInfo holds that name, and each
 * Utility.MethodInfo pairs it with a method name and the same single Credentials parameter list.
 * The client Kerberos mechanism is a nested class of it, looked up on first use, cached in a
 * static field, then instantiated on each request.
 */
package com.lanmetia.nq.auth;

import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.common.utility.Utility;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

@Corporate
@Standalone
@Iot
@Lite
public class SpnegoKerberosClassInfo {
    private SpnegoKerberosClassInfo() {
    }

    /**
     * Must match the target class's package and name exactly, since it is resolved from this
     * string rather than by import.
     */
    private static final String SPNEGO_KERBEROS                     = "com.lanmetia.nq.auth.SpnegoKerberos";
    private static final String IS_GSS_CONTEXT_CREDENTIALS_METHOD   = "isGssContextCredentials";
    private static final String IS_SUBJECT_CREDENTIALS_METHOD       = "isSubjectCredentials";
    private static final String GET_SESSION_KEY_FROM_CREDENTIALS_METHOD = "getSessionKeyFromCredentialsIfExists";
    private static final String GET_USER_FROM_CREDENTIALS_METHOD = "getUserFromCredentialsIfExists";
    private static final String GET_DOMAIN_FROM_CREDENTIALS_METHOD = "getDomainFromCredentialsIfExists";
    private static final String IS_ANONYMOUS_FROM_CREDENTIALS_METHOD = "isAnonymousFromCredentialsIfExists";

    /**
     * Shared parameter signature: every method handle below expects exactly one Credentials
     * argument.
     */
    private static final Class[] args = new Class[] {Credentials.class};

    private static Utility.ClassInfo spnegoKerberosClass                         = new Utility.ClassInfo(SPNEGO_KERBEROS);
    public static final Utility.MethodInfo isGssContextCredentials               = new Utility.MethodInfo(spnegoKerberosClass, IS_GSS_CONTEXT_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo isSubjectCredentials                  = new Utility.MethodInfo(spnegoKerberosClass, IS_SUBJECT_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo getSessionKeyFromCredentialsIfExists  = new Utility.MethodInfo(spnegoKerberosClass, GET_SESSION_KEY_FROM_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo getUserFromCredentialsIfExists = new Utility.MethodInfo(spnegoKerberosClass, GET_USER_FROM_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo getDomainFromCredentialsIfExists = new Utility.MethodInfo(spnegoKerberosClass, GET_DOMAIN_FROM_CREDENTIALS_METHOD, args);
    public static final Utility.MethodInfo isAnonymousFromCredentialsIfExists = new Utility.MethodInfo(spnegoKerberosClass, IS_ANONYMOUS_FROM_CREDENTIALS_METHOD, args);

    /**
     * Null until the first instance is requested; it is set once and then reused.
     */
    private static Class<SecurityMechanism> clientMechanismKERBEROS;
    public static boolean isClassSupported() {
        return spnegoKerberosClass.isClassSupported();
    }

    @SuppressWarnings("unchecked")
    private static void initClientMechanismKERBEROS(){
        if (null == clientMechanismKERBEROS) {
            // Takes the first entry of getDeclaredClasses, so the target class is expected to
            // declare its mechanism as a nested class there; an empty array throws here.
            clientMechanismKERBEROS = (Class<SecurityMechanism>) spnegoKerberosClass.getSavedClass().getDeclaredClasses()[0];
        }
    }

    /**
     * Any failure, including a missing class or no usable no-argument constructor, is logged and
     * yields null instead of an exception.
     */
    public static SecurityMechanism clientMechanismKERBEROSNewInstance() {
        try {
            initClientMechanismKERBEROS();
            return clientMechanismKERBEROS.newInstance();
        } catch (Exception e) {
            TraceLog.get().error("Create an instance of clientMechanismKERBEROS failed : ", e);
        }
        return null;
    }
}
