/*
 * Defines the string keys that name parameters, from estimated sizes and collision or duplication
 * handling to HTTP authentication, headers and message size limits.
 */
package com.teltaria.android.pfscsdk.impl;

public class ParameterName {
    /**
     * Each key's value differs from its constant name in case and punctuation, so code must use
     * the exact value rather than a spelling derived from the name.
     */
    public static final String ESTIMATEDSIZE= "estimatedSize";
    public static final String ISREMAINDERUPDATED= "isRemainderUpdated";
    public static final String FORCE= "force";
    public static final String RESETTYPE= "resetType";
    public static final String DATATYPEID= "dataTypeId";
    public static final String MATCH_TYPE= "matchType";
    public static final String CHECK_TYPE= "checkType";
    public static final String COUNTS= "counts";
    public static final String RESOLVECOLLISIONTYPE= "resolveCollisionType";
    public static final String RESOLVEDUPLICATIONTYPE= "resolveDuplicationType";
    public static final String URL= "url";
    public static final String AUTHTYPE= "authType";
    public static final String AUTHUSERNAME= "authUsername";
    public static final String AUTHPASSWORD= "authPassword";
    public static final String RESPMSGTIMEOUT= "respmsgTimeout";
    public static final String MAXRESPMSGSIZE= "maxRespmsgSize";
    public static final String MAXREQMSGSIZE= "maxReqmsgSize";
    public static final String MAXADDCMDPERREQMSG= "maxAddCmdPerReqmsg";
    public static final String MAXDELETECMDPERREQMSG= "maxDeleteCmdPerReqmsg";
    public static final String MAXREPLACECMDPERREQMSG= "maxReplaceCmdPerReqmsg";
    public static final String MAXRETRIEVINGRECBODYSIZE= "maxRetrievingRecbodySize";
    /**
     * Unlike the other camel-case keys, this value is hyphenated lowercase.
     */
    public static final String TWEAKABLEPARAMID= "tweakable-param-id";
    /**
     * This value is upper case with an underscore, unlike the camel-case keys above.
     */
    public static final String HTTPHEADERS= "HTTP_HEADERS";
}
