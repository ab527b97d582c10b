// Reads the balance shown on the balance page. Answers a JSON string of CardBalance
// ({number, balance, validity, status}), or null while no balance is shown.
(function () {
  var text = document.body ? document.body.innerText : '';
  var number = (text.match(/(\d{4}[ -]?\d{4}[ -]?\d{4}[ -]?\d{4})/) || [])[1];
  var balance = (text.match(/(?:Saldo|Guthaben|Balance)\D*(\d+[.,]\d{2})/i) || [])[1];
  if (!number || !balance) return null;
  var validity = (text.match(/(?:Gültig bis|Ablaufdatum|Valid until)\D*(\d{2}\.\d{2}\.\d{4})/i) || [])[1] || '';
  var status = (text.match(/Status:?\s*([^\n]+)/i) || [])[1] || '';
  return JSON.stringify({ number: number.replace(/\D/g, ''), balance: balance, validity: validity, status: status.trim() });
})();
