/*
 * A Pojo carrying only the user id of a session.
 */
package cc.veltaza.foundation.utility;

import cc.veltaza.foundation.model.Pojo;

public class VeltazaSession extends Pojo {

    public Integer userId;

}
