/**
 * Three notifications: shown, hidden, or failed with an exception.
 */
interface Callback
{
	void onShow();
	void onHide();
	void onError(Exception ex);
}
