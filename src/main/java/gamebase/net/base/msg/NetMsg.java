/*
 * Mutable message object that moves through the pipeline and that NetMsgUtil builds for each
 * message kind. It holds routing fields (type, protocol code, request sequence, package kind,
 * rid), status fields (data error, processing time, version) and the body, plus a separate slot
 * for encoded bytes. Defaults mark unset values: -1 for code and request id, NULL enums, an empty
 * body and empty version, while type, rid and encodedData start as null.
 */
package gamebase.net.base.msg;

import gamebase.net.base.enums.DataErrorEnum;
import gamebase.net.base.enums.PackageEnum;

/**
 * 网络消息的基础对象
 */
public class NetMsg {

    /**
     * 消息对应的类型枚举
     */
    private NetMsgEnum type = null;

    /**
     * 消息的协议号
     */
    private int msgCode = -1;

    /**
     * 消息的请求序号
     */
    private int requestId = -1;

    /**
     * 消息包类型
     */
    private PackageEnum packageType = PackageEnum.NULL;

    /**
     * 消息的rid
     */
    private String rid;

    /**
     * 数据错误码
     */
    private DataErrorEnum dataErrorType = DataErrorEnum.NULL;

    /**
     * 消息的处理时长
     */
    private int processTime = 0;

    /**
     * 消息的数据体
     */
    private byte[] data = new byte[0];

    /**
     * 版本号，使用字符串类型
     */
    private String version = "";

    /**
     * Leaves type null, so builders such as those in NetMsgUtil set it themselves.
     */
    public NetMsg() {

    }

    /**
     * Sets only the type; msgCode and requestId stay -1.
     */
    public NetMsg(NetMsgEnum type) {
        this.type = type;
    }

    /**
     * A message made from a protocol code is taken to be DATA; NetMsgUtil.buildBroadcastMsg
     * overwrites that type afterwards.
     */
    public NetMsg(int msgCode) {
        this.msgCode = msgCode;
        this.type = NetMsgEnum.DATA;
    }

    public NetMsgEnum getType() {
        return type;
    }

    public void setType(NetMsgEnum type) {
        this.type = type;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public PackageEnum getPackageType() {
        return packageType;
    }

    public void setPackageType(PackageEnum packageType) {
        this.packageType = packageType;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }


    public DataErrorEnum getDataErrorType() {
        return dataErrorType;
    }

    public void setDataErrorType(DataErrorEnum dataErrorType) {
        this.dataErrorType = dataErrorType;
    }

    public int getProcessTime() {
        return processTime;
    }

    public void setProcessTime(int processTime) {
        this.processTime = processTime;
    }


    public byte[] getData() {
        return data;
    }

    /**
     * Stores the array reference itself, so later writes to the caller's array show up in this
     * message.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 编码时候使用的二进制数据
     */
    private byte[] encodedData;

    /**
     * Null until set; toString then reports its length as 0.
     */
    public byte[] getEncodedData() {
        return encodedData;
    }

    public void setEncodedData(byte[] encodedData) {
        this.encodedData = encodedData;
    }

    /**
     * Prints the body and encoded sizes in bytes rather than their contents, e.g. a 12-byte body
     * shows as data=12.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NetMsg [type=").append(type).append(", msgCode=").append(msgCode).append(", requestId=")
                .append(requestId).append(", packageType=").append(packageType).append(", rid=").append(rid)
                .append(", dataErrorType=").append(dataErrorType).append(", processTime=").append(processTime)
                .append(", data=").append(data.length).append(", version=").append(version)
                .append(", encodedData=")
                .append(encodedData != null ? encodedData.length : 0)
                .append("]");
        return builder.toString();
    }

}
