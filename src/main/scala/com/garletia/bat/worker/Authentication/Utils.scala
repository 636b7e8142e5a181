package com.garletia.bat.worker.Authentication

/** Contains properties used by the authentication flows.
  *
  * Creates different properties needed as part of the auth flow.
  */
trait Utils {

  /**
    * Checks if a Seq of properties are empty or not.
    *
    * @return bool to indicate if one of the properties is uninitialized
    */
  def propertiesAreEmpty(reqProperties: Seq[Option[String]]): Boolean =
    // True when any entry is None; an empty Seq yields false.
    reqProperties.exists(x => x.isEmpty)

  /**
    * Generates the body for the API call.
    *
    * This body is used in both CH1 and CH2 calls to obtain the auth token.
    *
    * @param id the client id
    * @param secret the client secret
    * @return a map consisting of the params
    */
  def generateAuthBody(id: String, secret: String): Map[String, String] =
    // Fixed client_credentials grant; the id and secret go in as given.
    Map(
      "client_id" -> id,
      "client_secret" -> secret,
      "grant_type" -> "client_credentials"
    )

  /** Base URL used during the auth process. Set through system property.
    *
    * Note: This is later used to build separate URLs depending on the need
    * of using the v1 or v2 URL. Do not append anything to the base URL.
    * */
  private val ANYPOINT_HOST: String = "anypoint-host"
  /**
   * Read once when the trait is initialized; an unset property gives None.
   */
  protected val baseUrl: Option[String] = Option(System.getProperty(ANYPOINT_HOST))

  /** Org ID used for the auth process. Set through system property. */
  private val CLIENT_ORGANIZATION_ID_PROPERTY: String = "orgId"
  protected val orgId: Option[String] = Option(System.getProperty(CLIENT_ORGANIZATION_ID_PROPERTY))

  private val USE_HTTP_PROPERTY: String = "useHttp"

  /** Whether plain HTTP is used instead of HTTPS. Set through system property. */
  protected val useHttp: Boolean =
    // Unset means false; any value other than true or false, in any case, makes toBoolean throw
    // during construction.
    Option(System.getProperty(USE_HTTP_PROPERTY)).exists(_.toBoolean)

  /**
    * Sets the protocol variable.
    *
    * @return String to define the type of protocol to use.
    */
  val protocol: String =
    // Relies on useHttp being initialized above; if moved earlier, it would read false and always
    // pick https.
    if (useHttp) "http://"
    else "https://"

  /**
    * Path appended to the base URL changes depending on if we use v1 or v2.
    * This is the path for the v1.
    * */
  protected val pathV1: String = "/accounts/oauth2/token"

  /** CH1 client ID used for the auth process. Set through system property. */
  private val CLIENT_ID_PROPERTY: String = "cloudhub.application.client.id"
  /**
   * Lazy, so the property is read on first access and cached from then on.
   */
  lazy protected val ch1ClientId: Option[String] =
    Option(System.getProperty(CLIENT_ID_PROPERTY))

  /** CH1 client secret used for the auth process.Set through system property. */
  private val CLIENT_SECRET_PROPERTY: String = "cloudhub.application.client.secret"
  lazy protected val ch1ClientSecret: Option[String] =
    Option(System.getProperty(CLIENT_SECRET_PROPERTY))

  /** Strategy used to choose which auth pipeline is used. Set through system property. */
  private val STRATEGY_PROPERTY: String = "afm-strategy"
  /**
   * A def, so the property is re-read on every call and later changes are seen.
   */
  protected def strategy: Option[String] = Option(System.getProperty(STRATEGY_PROPERTY))

  /** CH2 client ID  used for the auth process. Set through system property. */
  private val CONNECTED_ID_PROPERTY: String = "connectedAppId"
  lazy protected val connectedAppId: Option[String] =
    Option(System.getProperty(CONNECTED_ID_PROPERTY))

  /** CH2 client secret  used for the auth process. Set through system property. */
  private val CONNECTED_SECRET_PROPERTY: String = "connectedAppSecret"
  lazy protected val connectedAppSecret: Option[String] =
    Option(System.getProperty(CONNECTED_SECRET_PROPERTY))

  /** Path appended to the base URL for the v2. */
  protected val pathV2: String = "/accounts/api/v2/oauth2/token"
}
