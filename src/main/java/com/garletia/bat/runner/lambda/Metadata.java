/*
 * Holds per-API check settings as a plain mutable bean: an ApiInstance, an ApiGav, and the
 * health-check method, endpoint, expected response code and an on/off flag. Every field is a
 * nullable wrapper type initialised to null, so callers can tell "not set" apart from false or 0.
 * Getters and setters only read and write these fields, with no validation or defaults.
 */
package com.garletia.bat.runner.lambda;

public class Metadata {

    private ApiInstance apiInstance = null;
    private String healthCheckMethod = null;
    /**
     * Boxed Integer, so unboxing an unset value into an int throws NullPointerException.
     */
    private Integer healthCheckResponseCode = null;
    private String healthCheckEndpoint = null;
    /**
     * Boxed Boolean with null meaning unset; the accessors use the names getIsHealthCheck and
     * setIsHealthCheck rather than the usual isHealthCheck.
     */
    private Boolean isHealthCheck = null;
    private ApiGav apiGav = null;

    public ApiInstance getApiInstance() {
        return apiInstance;
    }

    public void setApiInstance(ApiInstance apiInstance) {
        this.apiInstance = apiInstance;
    }

    public String getHealthCheckMethod() {
        return healthCheckMethod;
    }

    public void setHealthCheckMethod(String healthCheckMethod) {
        this.healthCheckMethod = healthCheckMethod;
    }

    public Integer getHealthCheckResponseCode() {
        return healthCheckResponseCode;
    }

    public void setHealthCheckResponseCode(Integer healthCheckResponseCode) {
        this.healthCheckResponseCode = healthCheckResponseCode;
    }

    public String getHealthCheckEndpoint() {
        return healthCheckEndpoint;
    }

    public void setHealthCheckEndpoint(String healthCheckEndpoint) {
        this.healthCheckEndpoint = healthCheckEndpoint;
    }

    public Boolean getIsHealthCheck() {
        return isHealthCheck;
    }

    public void setIsHealthCheck(Boolean healthCheck) {
        isHealthCheck = healthCheck;
    }

    public ApiGav getApiGav() {
        return apiGav;
    }

    public void setApiGav(ApiGav apiGav) {
        this.apiGav = apiGav;
    }

}
