// Stand-in for the Apptentive SDK's module.survey.OnSurveyFinishedListener.
package com.apptentive.android.sdk.module.survey;

public interface OnSurveyFinishedListener {

	void onSurveyFinished(boolean completed);
}
