package com.car.common;

/**
 * Receives recognizer results, possibly several per utterance before endOfUtt is true.
 */
public interface VoiceRecognizerCallback {
	
	// parameters:
	//   type: VoiceRecConst.RecType_AskIndex/VoiceRecConst.RecType_Navi/VoiceRecConst.RecType_Normal
	//   error:VoiceRecConst.EOK when result ok.
	//   result:used when type equals RecType_Normal.
	//   endOfUtt: true:this is end of utterance. others: this is intermediate result 
	boolean onRecognizeResult(int type, int error, String result, boolean endOfUtt);

}
