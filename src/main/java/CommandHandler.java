/**
 * 短信发送结果的回调
 */
public interface CommandHandler {
	/**
	 * @param result 0 发送成功，其他为失败
	 */
	void onSendResult(int result);
}
