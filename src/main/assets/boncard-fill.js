// Fills the card number into the balance page's form and submits it. Answers true once filled,
// false while the form isn't there yet.
(function () {
  var field = document.querySelector('input[name*="card" i], input[id*="card" i], input[name*="nummer" i], input[type="tel"]');
  if (!field) return false;
  field.value = '__CARD_NUMBER__';
  field.dispatchEvent(new Event('input', { bubbles: true }));
  field.dispatchEvent(new Event('change', { bubbles: true }));
  var form = field.form;
  var submit = form && form.querySelector('button[type="submit"], input[type="submit"]');
  if (submit) submit.click(); else if (form) form.submit();
  return true;
})();
