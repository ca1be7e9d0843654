/*
 * Sends one templated email per call through Mandrill's sendTemplate. The short form passes null
 * subject and sender, so the template's own values apply, and forwards to the long form. The long
 * form builds a message with a single recipient and a list of global merge variables. A new API
 * client is built from the environment on every call. A Mandrill or I/O failure leaves as a
 * VeltazaException, which the API answers with a 500 and the error's message.
 */
package cc.veltaza.foundation.integrations;

import cc.veltaza.foundation.model.VeltazaException;

import com.microtripit.mandrillapp.lutung.MandrillApi;
import com.microtripit.mandrillapp.lutung.model.MandrillApiError;
import com.microtripit.mandrillapp.lutung.view.MandrillMessage;
import com.microtripit.mandrillapp.lutung.view.MandrillMessage.MergeVar;
import com.microtripit.mandrillapp.lutung.view.MandrillMessage.Recipient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Template emails through Mandrill with the key MANDRILL_API_KEY, at MANDRILL_ROOT_URL when set. A
 * null argument is left out, so the template's own default applies.
 */
public class EmailUtil {
	public static void send(String template, String toEmail, String toName, Map<String, String> mergeVars) {
		// Subject, sender address and sender name stay null, so the template supplies them.
		send(template, null, null, null, toEmail, toName, mergeVars);
	}

	public static void send(String template, String subject, String fromEmail, String fromName, String toEmail, String toName, Map<String, String> mergeVars) {
		MandrillMessage message = new MandrillMessage();
		message.setSubject(subject);
		message.setFromEmail(fromEmail);
		message.setFromName(fromName);

		Recipient recipient = new Recipient();
		recipient.setEmail(toEmail);
		recipient.setName(toName);
		message.setTo(Collections.singletonList(recipient));

		List<MergeVar> vars = new ArrayList<>();
		// A null map sends an empty variable list rather than failing; each entry becomes one
		// global merge variable, e.g. {name=Ada} gives MergeVar name=Ada for the recipient.
		if (mergeVars != null) {
			for (Map.Entry<String, String> entry : mergeVars.entrySet()) {
				vars.add(new MergeVar(entry.getKey(), entry.getValue()));
			}
		}
		message.setGlobalMergeVars(vars);

		try {
			// A blank or unset MANDRILL_ROOT_URL falls back to the library's default root URL.
			MandrillApi mandrill = new MandrillApi(System.getenv("MANDRILL_API_KEY"), StringUtils.defaultIfBlank(System.getenv("MANDRILL_ROOT_URL"), MandrillApi.rootUrl));
			mandrill.messages().sendTemplate(template, Collections.<String, String> emptyMap(), message, false);
		} catch (MandrillApiError | IOException e) {
			// The checked errors become unchecked; only their localized message is kept.
			throw new VeltazaException(e.getLocalizedMessage());
		}
	}
}
