/*
 * Callbacks a document surface receives: parsed messages to paint and log info.
 */
package com.pelvador.ops;

import com.pelvador.framework.logger.LogInfo;

public interface IDocumentView {
    void paint(MsgInfo msgInfo);
    void setLogInfo(LogInfo logInfo);
}
