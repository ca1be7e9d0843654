package cc.veltaza.foundation.model;

/**
 * Base of the objects the API reads and writes as JSON.
 */
public class Pojo {
}
